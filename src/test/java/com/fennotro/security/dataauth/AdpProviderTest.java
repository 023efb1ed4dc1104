/*
 * Exercises the ADP provider types that AdpProviderFactory makes from a type name and a Properties
 * configuration: a servlet provider posting to a small HTTP server, a command provider,
 * AdpProviderStub and a native-library provider. Each test calls callAdp with a data context, a
 * provider entry and request data. It then checks the boolean result and the keys filled into the
 * context.
 */
package com.fennotro.security.dataauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import dk.melnovex.security.authorization.client.AuthorizationDataProviderEntry;
import dk.melnovex.security.authorization.client.IDataContext;
import dk.melnovex.security.authorization.client.SimpleDataContextImpl;
import dk.melnovex.security.passticket.PTException;
import standin.AdpServlet;
import standin.StandIn;
import standin.StandInData;
import standin.StandInFixture;

/**
 * The ADP providers as DataAuth.obtainDataContext joins them: AdpProviderFactory.getAdpProvider,
 * then callAdp filling the data context.
 */
public class AdpProviderTest {
	/**
	 * JUnit makes a new test instance for each test, so every test starts with an empty context.
	 */
	private final SimpleDataContextImpl context = new SimpleDataContextImpl();

	/**
	 * Builds the entry that callAdp reads: the service name plus a one-entry argument map holding
	 * the servlet URL, which is null for the providers that do not post.
	 */
	private static AuthorizationDataProviderEntry adp(String serviceName, String servletUrl) {
		AuthorizationDataProviderEntry entry = new AuthorizationDataProviderEntry();
		entry.setServiceName(serviceName);
		entry.setServiceArgumentsMap(Collections.singletonMap("servlet-url", servletUrl));
		return entry;
	}

	/**
	 * A null key leaves the configuration empty; the factory is expected to throw PTException when
	 * it cannot make the type ready.
	 */
	private static AdpProvider provider(String type, String key, String value) throws PTException {
		Properties config = new Properties();
		if (key != null)
			config.setProperty(key, value);
		return AdpProviderFactory.getAdpProvider(type, config);
	}

	@Test
	public void servletProviderPostsToTheAdpServletAndFillsTheContext() throws Exception {
		Properties data = new Properties();
		FileInputStream in = new FileInputStream(StandIn.DEFAULT_DATA);
		data.load(in);
		in.close();
		// An extra answer for one more user: one value contains '=' and the last value is empty,
		// which checks that each pair is split on its first '=' only.
		data.setProperty("adp.CustomerAdp.dave", "note=a=b;customer=");
		HttpServer servlet = AdpServlet.start(0, data);
		try {
			String url = "http://127.0.0.1:" + servlet.getAddress().getPort() + "/adp";
			AdpProvider provider = provider("servlet", null, null);
			assertTrue(provider instanceof DataAuthAdpHelper);
			assertTrue(provider.callAdp(context, adp("CustomerAdp", url), "bob"));
			assertEquals("C200", context.getValue("customer"));
			assertEquals("A200", context.getValue("agreement"));
			// A value may hold '=' or be empty.
			provider.callAdp(context, adp("CustomerAdp", url), "dave");
			assertEquals("a=b", context.getValue("note"));
			assertEquals("", context.getValue("customer"));

			// A servlet URL without host takes host and port from the configuration server.
			AuthorizationDataProviderEntry relative = adp("CustomerAdp", "/adp");
			relative.setApplicationName("booking");
			relative.setDisplayName("customers");
			StandInFixture.agent();
			// The setter returns the previous value, which is put back in finally so that the
			// configuration entry is unchanged for other tests.
			String old = StandInData.set("config.PTAgent.booking.customers", "127.0.0.1:" + servlet.getAddress().getPort());
			try {
				provider.callAdp(context, relative, "alice");
				assertEquals("C100", context.getValue("customer"));
			} finally {
				StandInData.set("config.PTAgent.booking.customers", old);
			}

			// The servlet knows no such request: it answers STATUS=1, and nothing is filled.
			SimpleDataContextImpl refused = new SimpleDataContextImpl();
			provider.callAdp(refused, adp("CustomerAdp", url), "carol");
			assertEquals(0, refused.getKeys().length);
		} finally {
			servlet.stop(0);
		}
	}

	@Test
	public void commandProviderRunsTheConfiguredCommand() throws Exception {
		AdpProvider provider = provider(CommandAdpProvider.class.getName(), "CommandAdpProvider.command", "stubs/adp-command.sh");
		// The expected SERVICE value shows that the service name reaches the context next to the
		// parsed answer.
		assertTrue(provider.callAdp(context, adp("CustomerAdp", null), "customer=C100"));
		assertEquals("CustomerAdp", context.getValue("SERVICE"));
		assertEquals("C100", context.getValue("customer"));

		// An empty string and an empty byte array are both expected to fail with this provider.
		assertFalse(provider.callAdp(context, adp("CustomerAdp", null), ""));
		assertFalse(provider.callAdp(context, adp("CustomerAdp", null), new byte[0]));
	}

	@Test
	public void stubProviderAnswersFromAdpStubResults() throws Exception {
		AdpProvider provider = provider(AdpProviderStub.class.getName(), null, null);
		assertTrue(provider.callAdp(context, adp("CustomerAdp", null), null));
		assertEquals("C100", context.getValue("customer"));

		// A service with no listed result answers false.
		assertFalse(provider.callAdp(context, adp("UnlistedAdp", null), null));
	}

	@Test
	public void stubProviderReadsAdpStubResultsFromTheJar() throws Exception {
		// Packs target/classes into a temporary jar so that the stub reads its results from inside
		// a jar rather than from a directory.
		File jar = File.createTempFile("security", ".jar");
		jar.deleteOnExit();
		Path classes = Paths.get("target/classes");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// The stream from Files.walk is used as an Iterable through its iterator method so
			// that the for loop can run over it; jar entry names need '/' whatever the platform
			// separator is.
			for (Path f : (Iterable<Path>) Files.walk(classes).filter(Files::isRegularFile)::iterator) {
				out.putNextEntry(new JarEntry(classes.relativize(f).toString().replace(File.separatorChar, '/')));
				Files.copy(f, out);
			}
		}
		List<URL> urls = new ArrayList<URL>(Collections.singletonList(jar.toURI().toURL()));
		for (String lib : new String(Files.readAllBytes(Paths.get("target/classpath"))).trim().split(File.pathSeparator))
			urls.add(new File(lib).toURI().toURL());
		// The parent is the system loader's parent, so the application classes on the test class
		// path are not visible. Each class then comes from the jar or the listed libraries, which
		// is why every call below goes through reflection on classes from this loader.
		ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
		Class<?> stub = loader.loadClass(AdpProviderStub.class.getName());
		Object provider = stub.newInstance(), context = loader.loadClass(SimpleDataContextImpl.class.getName()).newInstance();
		Object entry = loader.loadClass(AuthorizationDataProviderEntry.class.getName()).newInstance();
		entry.getClass().getMethod("setServiceName", String.class).invoke(entry, "CustomerAdp");
		stub.getMethod("init", Properties.class).invoke(provider, new Properties());
		Method callAdp = stub.getMethod("callAdp", loader.loadClass(IDataContext.class.getName()), entry.getClass(), Object.class);
		assertEquals(true, callAdp.invoke(provider, context, entry, null));
		assertEquals("C100", context.getClass().getMethod("getValue", String.class).invoke(context, "customer"));
	}

	@Test
	public void tuxedoProviderCallsTheNativeLibrary() throws Exception {
		AdpProvider provider = provider(TuxedoAdpProvider.class.getName(), "TuxedoAdpProvider.lib", "target/native/adp-tuxedo-native");
		// This provider takes its request data as bytes; an empty array or a String argument is
		// expected to fail.
		assertTrue(provider.callAdp(context, adp("CUSTSVC", null), "customer=C200".getBytes("UTF-8")));
		assertEquals("CUSTSVC", context.getValue("SERVICE"));
		assertEquals("C200", context.getValue("customer"));

		assertFalse(provider.callAdp(context, adp("CUSTSVC", null), new byte[0]));
		assertFalse(provider.callAdp(context, adp("CUSTSVC", null), "customer=C200"));
	}

	@Test
	public void providerThatFailsToStartIsRefused() throws Exception {
		// An unknown class name and a native provider whose library file does not exist must both
		// be refused by the factory with PTException; reaching the next line means a provider was
		// made.
		for (String type : new String[] { "no.such.AdpProvider", TuxedoAdpProvider.class.getName() }) {
			try {
				provider(type, "TuxedoAdpProvider.lib", "target/native/no-such-lib");
				throw new AssertionError("realized " + type);
			} catch (PTException expected) {
			}
		}
	}
}
