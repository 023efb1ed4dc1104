package com.fennotro.security.classloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.Scanner;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Test;

/**
 * The WAR loader: USIServerStarter loads the USI server from target/usi/usi.war (packed by the
 * build) and a servlet under Jetty forwards requests to it.
 */
public class USIServerStarterTest {
	private static final String WAR_DIR = "target/usi";

	/**
	 * The starter is driven by these system properties, so they are cleared after each test to
	 * keep one test's settings out of the next.
	 */
	@After
	public void clearProperties() {
		System.clearProperty("startusiserver");
		System.clearProperty("usiserverpath");
	}

	@Test
	public void startedServerAnswersForwardedRequests() throws Exception {
		System.setProperty("startusiserver", "true");
		System.setProperty("usiserverpath", WAR_DIR);
		USIServerStarter.startUSIServer();

		Server jetty = new Server();
		// No port is set, so Jetty picks a free one, which is read back with getLocalPort once the
		// server has started.
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		jetty.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				USIServerStarter.handleRequest(request, response);
			}
		}), "/usi/*");
		jetty.setHandler(context);
		jetty.start();
		try {
			URL url = new URL("http://127.0.0.1:" + connector.getLocalPort() + "/usi/logon?user=alice&app=shop");
			InputStream in = url.openStream();
			String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
			// The expected body reports a single start, then the method and path, then the query
			// parameters in the order the server prints them; %n makes each line end with the
			// platform separator.
			assertEquals(String.format("USI server (started 1x): GET /usi/logon%napp=shop%nuser=alice%n"), answer);
		} finally {
			jetty.stop();
		}
	}

	@Test
	public void warClassLoaderDefinesTheWarsClassesAndItsVersions() throws Exception {
		WarClassLoader loader = new WarClassLoader(WAR_DIR + "/usi.war");
		Class<?> startup = loader.loadClass("com.fennotro.security.startup.USIServerStartup");
		// The class must come from this loader itself and not from a parent, which shows it was
		// read out of the archive.
		assertTrue(startup.getClassLoader() == loader);
		Properties versions = new Properties();
		versions.load(loader.getResourceAsStream("jar.versions"));
		assertEquals("1.0", versions.getProperty("usi-server.jar"));

		// Both main methods are run only to show that they complete without throwing.
		WarClassLoader.main(new String[] { WAR_DIR + "/usi.war" });
		System.setProperty("usiserverpath", WAR_DIR);
		USIServerStarter.main(new String[0]);
	}
}
