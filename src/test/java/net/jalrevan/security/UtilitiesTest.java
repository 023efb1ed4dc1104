/*
 * Covers shared utilities from the framework. These are a per-thread transaction cache, a
 * hierarchy of nodes with several parents, SHA-256 based hash keys and numbered message templates.
 * Property loading reads from files and the class path, and a redirect whitelist and an XSS
 * sanitizer depend on configuration. Configuration is pushed under this class's source name with
 * TestConfig.push, and each push replaces that source's keys. The @AfterClass hook clears them.
 */
package net.jalrevan.security;

import static org.junit.Assert.*;
import static net.jalrevan.security.framework.TestConfig.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.Test;

import dk.melnovex.statistics.Statistics;
import net.jalrevan.security.cache.TransactionCache;
import net.jalrevan.security.common.util.HashUtil;
import net.jalrevan.security.common.util.WhiteListUtil;
import net.jalrevan.security.common.util.XSSSanitizer;
import net.jalrevan.security.datastructures.CycleDetectedException;
import net.jalrevan.security.datastructures.HierarchyNode;
import net.jalrevan.security.datastructures.MaxDepthExceededException;
import net.jalrevan.security.property.PropertyBagImpl;
import net.jalrevan.security.property.PropertyFileLoader;
import net.jalrevan.security.util.MessageTemplate;

public class UtilitiesTest {
	private static final String SOURCE = "UtilitiesTest";

	/**
	 * A push with no pairs clears this source, so later classes do not see the whitelist or
	 * sanitizer keys set here.
	 */
	@AfterClass
	public static void restore() throws Exception {
		push(SOURCE);
	}

	@Test
	public void transactionCacheHoldsNamedValuesPerThreadWhileCaching() throws Exception {
		// Before startCaching a put is dropped, so get gives null.
		TransactionCache.put("users", "alice", "A");
		assertNull(TransactionCache.get("users", "alice"));
		TransactionCache.startCaching();
		TransactionCache.put("users", "alice", "A");
		TransactionCache.put("groups", "alice", new ArrayList<String>(Arrays.asList("staff")));
		assertEquals("A", TransactionCache.get("users", "alice"));
		assertFalse(TransactionCache.contains("groups", "bob"));
		// Two gets of the list return distinct objects, so changing one does not change what the
		// cache holds.
		assertNotSame(TransactionCache.get("groups", "alice"), TransactionCache.get("groups", "alice"));
		final Object[] seen = { "" };
		// Cached values belong to the thread, so another thread gets null. seen starts as "", so
		// the null also shows that the get ran within the join timeout.
		Thread other = new Thread(() -> seen[0] = TransactionCache.get("users", "alice"));
		other.start();
		other.join(5000);
		assertNull(seen[0]);
		// resetCache empties only the "users" name, and stopCaching then empties the rest.
		TransactionCache.resetCache("users");
		assertNull(TransactionCache.get("users", "alice"));
		assertTrue(TransactionCache.contains("groups", "alice"));
		TransactionCache.stopCaching();
		assertFalse(TransactionCache.contains("groups", "alice"));
	}

	@Test
	public void hierarchyKeepsParentsAndRefusesCyclesAndDepth() throws Exception {
		// root allows a depth of 3. root, a and b fill it, so b cannot take a child.
		HierarchyNode root = new HierarchyNode("root", 3);
		HierarchyNode a = new HierarchyNode("a");
		HierarchyNode b = new HierarchyNode("b");
		root.addChild(a);
		a.addChild(b);
		assertEquals(Arrays.asList(root), a.getParents());
		assertSame(b, root.findByUserObject("b"));
		try {
			// Adding root under its own descendant would close a cycle.
			b.addChild(root);
			fail();
		} catch (CycleDetectedException expected) {
		}
		try {
			b.addChild(new HierarchyNode("c"));
			fail();
		} catch (MaxDepthExceededException expected) {
		}
		assertTrue(b.isLeaf());
		HierarchyNode second = new HierarchyNode("second");
		root.addChild(second);
		// A node may have more than one parent, so b is now under both a and second.
		second.addChild(b);
		assertEquals(2, b.getParents().size());
		// Iteration runs depth-first from root and visits b once under each parent.
		assertEquals(Arrays.asList("root", "a", "b", "second", "b"), names(root));
	}

	private static ArrayList<Object> names(HierarchyNode node) {
		ArrayList<Object> result = new ArrayList<Object>();
		for (HierarchyNode n : node)
			result.add(n.getUserObject());
		return result;
	}

	@Test
	public void hashKeyIsTheSha256OfTheInput() throws Exception {
		// Expected key: the SHA-256 of the UTF-8 bytes read as a positive BigInteger. intValue
		// keeps its low 32 bits.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("alice".getBytes("UTF-8"));
		assertEquals(new BigInteger(1, digest).intValue(), HashUtil.getSecuredHashKey("alice"));
		assertEquals(HashUtil.getSecuredHashKey(new ArrayList<Integer>(Arrays.asList(1, 2))), HashUtil.getSecuredHashKey(new ArrayList<Integer>(Arrays.asList(1, 2))));
		// Equal lists give equal keys, while the call with no argument gives a new key each time.
		assertNotEquals(HashUtil.getSecuredHashKey(), HashUtil.getSecuredHashKey());
	}

	@Test
	public void messageTemplateFillsNumberedParts() {
		// &n takes the n-th argument. A placeholder with no argument is removed along with one
		// space, and a null argument leaves its placeholder as written.
		assertEquals("User bob failed", MessageTemplate.build("User &1 &2 failed", "bob"));
		assertEquals("b before a", MessageTemplate.build("&2 before &1", "a", "b"));
		assertEquals("&1 kept", MessageTemplate.build("&1 kept", (String) null));
	}

	@Test
	public void propertiesLoadFromAFileAndFromTheClassPath() throws Exception {
		File file = File.createTempFile("bag", ".properties");
		file.deleteOnExit();
		try (FileWriter w = new FileWriter(file)) {
			w.write("greeting =  hello  \n");
		}
		PropertyBagImpl bag = new PropertyBagImpl(file.getPath());
		bag.load();
		// The value is trimmed, so "  hello  " is read as "hello".
		assertEquals("hello", bag.getAttribute("greeting"));
		// A name starting with "/" is found on the class path. The following load searches the
		// given directories instead, and a missing file throws PropertyBagException.
		assertEquals("A valid &1 is required", PropertyFileLoader.load("/usiValidation.properties").getProperty("ERRMSG_VALID_PARAM_REQST_DEFAULT"));
		assertEquals("hello", PropertyFileLoader.load("/" + file.getName(), new String[] { file.getParent() }).getProperty("greeting"));
		try {
			PropertyFileLoader.load("/no-such.properties");
			fail();
		} catch (net.jalrevan.security.property.PropertyBagException expected) {
		}
	}

	@Test
	public void whiteListAllowsListedDomainsAndTheirHosts() throws Exception {
		// Whitelist entries are split by ';', and the exception list maps one host to another. The
		// request proxy answers only getHeader("host") and returns null for everything else.
		push(SOURCE, "domain.whitelist", "example.com;.example.org", "domain.whitelist.exception", "old.example.net=new.example.net");
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletRequest.class },
				(proxy, method, args) -> "getHeader".equals(method.getName()) && "host".equals(args[0]) ? "www.example.com:8080" : null);
		Statistics stats = new Statistics("w7");
		// A subdomain of a listed domain is allowed, and a relative URL has no host, so it passes.
		// example.com.evil.net only contains a listed name and is refused.
		assertTrue(WhiteListUtil.checkIfHostIsAllowed("https://shop.example.com/cart", request));
		assertTrue(WhiteListUtil.checkIfHostIsAllowed("http://example.org/", request, stats));
		assertTrue(WhiteListUtil.checkIfHostIsAllowed("/relative/path", request));
		assertFalse(WhiteListUtil.checkIfHostIsAllowed("https://example.com.evil.net/", request));
		assertFalse(WhiteListUtil.checkIfHostIsAllowed("https://evil.net/", request, stats));
		assertEquals("new.example.net", WhiteListUtil.getDomainFromExceptionWhiteList("old.example.net"));
		// A refusal that is given a Statistics object records the "RedirectCheck Violating
		// Whitelist" timer, which appears asynchronously.
		assertTrue(await(() -> stats.getTimers().containsKey("RedirectCheck Violating Whitelist")));
	}

	@Test
	public void sanitizerRemovesTheConfiguredCharacters() throws Exception {
		// By default <, >, (, ) and ; are removed, while letters, digits, ':' and newline stay.
		assertEquals("alert1", XSSSanitizer.sanitize("<alert(1);>", "test"));
		assertEquals("Total:\n2", XSSSanitizer.sanitize("Total:\n(2)", "test"));
		// The configured set replaces the default, so only '#' and '$' are removed and '<' and '>'
		// now stay.
		push(SOURCE, "xss.sanitizer.disallowed.chars", "#$");
		assertEquals("<b>12", XSSSanitizer.sanitize("<b>#1$2", "test"));
		// This push replaces the whole source, so the set of characters is given again next to the
		// fail flag.
		push(SOURCE, "xss.sanitizer.disallowed.chars", "#", "xss.sanitizer.fail.on.detect", "true");
		try {
			// With fail on detect, a disallowed character throws instead of being removed, and
			// input without one is returned unchanged.
			XSSSanitizer.sanitize("a#b", "test");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertEquals("plain", XSSSanitizer.sanitize("plain", "test"));
	}
}
