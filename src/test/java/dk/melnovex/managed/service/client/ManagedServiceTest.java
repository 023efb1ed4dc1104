/*
 * Runs an admin client as a managed service against a StandIn server started for each test on a
 * free port, and checks that it fetches its configuration, obeys console commands and pushes
 * statistics. Tests drive the server console through console(), which captures its output, and
 * wait for asynchronous effects with within(), which other test classes reuse. Each test closes
 * both the service and the server afterwards.
 */
package dk.melnovex.managed.service.client;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import dk.melnovex.portalprotect.admin.AdminClientImpl;
import standin.Console;
import standin.StandIn;

/** A managed service (the admin client's) against a stand-in of its own. */
public class ManagedServiceTest {
	private StandIn standIn;
	private ManagedService service;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Before
	public void connect() throws Exception {
		// Port 0 lets the system choose a free port, which getPort reads back for the client
		// address.
		standIn = StandIn.start(0, StandIn.DEFAULT_DATA);
		service = new AdminClientImpl("webserver1", "127.0.0.1:" + standIn.getPort(), null);
		service.init();
	}

	@After
	public void close() throws Exception {
		service.doShutdown();
		standIn.close();
	}

	@Test
	public void getsItsConfigurationAtStartAndAgainAfterTheServerRestarts() throws Exception {
		assertEquals("1", service.getConfiguration().getProperty("clusters"));
		int port = standIn.getPort();
		standIn.close();
		// The restarted server reads a copy of the default data plus one extra key, so seeing
		// restarted=yes shows the service fetched its configuration again.
		File data = File.createTempFile("standin", ".properties");
		data.deleteOnExit();
		Files.copy(Paths.get(StandIn.DEFAULT_DATA), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Files.write(data.toPath(), "\nconfig.webserver1.restarted=yes\n".getBytes(), StandardOpenOption.APPEND);
		// The freed port may be held a moment by a connection that took it as its own.
		assertTrue(within(30, () -> (standIn = StandIn.start(port, data.getPath())) != null));
		// The key is written as config.webserver1.restarted but read as restarted from the
		// service's configuration.
		assertTrue(within(30, () -> "yes".equals(service.getConfiguration().getProperty("restarted"))));
	}

	@Test
	public void isControlledFromTheServerConsole() throws Exception {
		console("stop webserver1");
		assertTrue(within(5, () -> service.isStopped()));
		// The services listing must begin with the service name followed by a space.
		assertTrue(console("services").startsWith("webserver1 "));
		console("start webserver1");
		assertTrue(within(5, () -> service.isRunning()));
		assertTrue(console("info webserver1").contains("server.name=webserver1"));
		assertTrue(console("summary webserver1").contains("Starting and initializing webserver1: count 1"));
		console("reset webserver1");
		// After reset the summary no longer shows the start count.
		assertFalse(console("summary webserver1").contains("Starting and initializing webserver1: count 1"));
		assertTrue(console("ping webserver1").matches("webserver1: ping \\d+ ms\\s*"));
		console("disconnect webserver1");
		// disconnect drops the service's configuration peer, after which ping answers that there
		// is no service.
		assertTrue(within(5, () -> service.getConfigurationPeer() == null));
		assertTrue(within(5, () -> console("ping webserver1").startsWith("no service")));
	}

	@Test
	public void pushesItsStatisticsEveryFlush() throws Exception {
		// Three timer values and a counter raised by 2; the console sees them only once the
		// service has pushed its statistics, hence the 40 second wait on the counter.
		for (int i = 0; i < 3; i++)
			service.getStatistics().getTimer("pushed timer").add(42);
		service.getStatistics().getCounter("pushed counter").increment(2);
		assertTrue(within(40, () -> console("statistics webserver1").contains("pushed counter: total 2")));
		assertTrue(console("statistics webserver1").contains("pushed timer: 3 values"));
	}

	private String console(String line) throws Exception {
		// The buffer is reset so each call returns only the output of its own command.
		out.reset();
		new Console(standIn, new PrintStream(out, true)).execute(line);
		return out.toString();
	}

	/**
	 * Polls the condition every 100 ms until it returns true or the time runs out; an IOException
	 * counts as not yet, any other exception is thrown out of the wait, and with 5 seconds it
	 * tries about 50 times.
	 */
	public static boolean within(int seconds, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100))
			try {
				if (condition.call())
					return true;
			} catch (IOException e) {
				// a connection that is going away: ask again
			}
		return false;
	}
}
