/*
 * Covers the small utilities in this package. Session ids are split into their parts and checked
 * for form, and a broadcast address is derived from a mask. Host and port are parsed from server
 * URLs, and strings are matched against wildcard patterns. Samples are ranked by how often their
 * keys occur.
 */
package dk.melnovex.security.utils;

import static org.junit.Assert.*;

import java.net.MalformedURLException;

import org.junit.Test;

import dk.melnovex.security.passticket.IPTServer;

public class UtilsTest {
	@Test
	public void uniqueIdDecodesItsParts() {
		String id = "0002000A" + IPTServer.CHANNEL_SSL + "C0A80105" + "0123456789ABCDEF";
		UniqueId uid = new UniqueId(id);
		assertEquals(2, uid.getClusterID());
		assertEquals(10, uid.getEnvironmentID());
		assertEquals(IPTServer.CHANNEL_SSL, uid.getChannelType());
		assertEquals("192.168.1.5", uid.getIP());
		assertEquals(id, uid.toString());
		assertEquals(uid, new UniqueId(id));
		assertEquals(uid.hashCode(), new UniqueId(id).hashCode());
	}

	@Test
	public void badSessionIdsAreRefused() {
		assertFalse(UniqueId.isProperSessionID(null));
		// These are refused for three reasons: the id is cut short, it holds the non-hex 'G', or
		// it has "A2" in the channel place.
		assertFalse(UniqueId.isProperSessionID("0002000A02C0A80105"));
		assertFalse(UniqueId.isProperSessionID("0002000A02C0A801050123456789ABCDEG"));
		assertFalse(UniqueId.isProperSessionID("0002000AA2C0A801050123456789ABCDEF"));
		try {
			new UniqueId("nonsense");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void broadcastAddressSetsTheBitsOutsideTheMask() {
		// Mask .128 leaves the low 7 bits of the last octet outside the network, and setting them
		// gives 34 | 127 = 127.
		assertEquals("192.168.1.127", InetUtils.getBroadcastAddress("255.255.255.128", "192.168.1.34"));
	}

	@Test
	public void urlParserReadsHostAndPort() throws Exception {
		UrlParser up = new UrlParser("tcp//localhost:21233");
		assertEquals("localhost", up.host);
		assertEquals(21233, up.port);
		up = new UrlParser("tcp://127.0.0.1:4000");
		assertEquals("127.0.0.1", up.host);
		assertEquals(4000, new UrlParser("server:4000").port);
		// Refused: no port, an empty host, a port that is not a number, and the port 70000.
		for (String bad : new String[] { "localhost", "tcp//:80", "host:port", "host:70000" }) {
			try {
				new UrlParser(bad);
				fail(bad);
			} catch (MalformedURLException expected) {
			}
		}
	}

	@Test
	public void stringMatcherWildcards() {
		// '*' matches any run of characters, including '/', and '?' matches exactly one character.
		// The pattern must cover the whole string.
		assertTrue(StringMatcher.match("*", "anything"));
		assertTrue(StringMatcher.match("/admin/*", "/admin/users/list"));
		assertTrue(StringMatcher.match("a?c*x", "abcdefx"));
		assertFalse(StringMatcher.match("/admin/*", "/public/admin/"));
		assertFalse(StringMatcher.match("a?c", "ac"));
		assertFalse(StringMatcher.match("abc", "abcd"));
	}

	@Test
	public void topXRanksByOccurrence() {
		TopX top = new TopX(new TopX.IObjectParser() {
			public Object getKey(Object sample) {
				return sample instanceof String ? sample : null;
			}
		}, 2, true);
		// b occurs three times, a twice and c once. The Integer maps to a null key and is skipped.
		// Only 2 keys are kept, so getTop(3) has null in third place with 0 occurrences.
		top.analyzeSample(new Object[] { "b", "a", "b", Integer.valueOf(1), "c", "b", "a" });
		Object[] keys = top.getTop(3);
		assertEquals("b", keys[0]);
		assertEquals("a", keys[1]);
		assertNull(keys[2]);
		assertEquals(3, top.getOccurencies(0));
		assertEquals(2, top.getOccurencies(1));
		assertEquals(0, top.getOccurencies(2));
	}
}
