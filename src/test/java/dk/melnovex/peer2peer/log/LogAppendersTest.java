/*
 * Checks the log appenders. A RemoteLogAppender configured through log4j properties sends events
 * that the server keeps and the admin client reads back. A BufferedRollingFileAppender writes its
 * file in the background into a directory that does not yet exist, two such appenders must keep
 * their events apart, and LogMemory keeps only its newest events.
 */
package dk.melnovex.peer2peer.log;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import dk.melnovex.portalprotect.admin.AdminClient;
import dk.melnovex.portalprotect.admin.AdminClientTest;
import standin.StandInFixture;

public class LogAppendersTest {
	@Test
	public void remoteEventsArePulledAndKeptByTheServer() throws Exception {
		Properties p = new Properties();
		p.setProperty("log4j.logger.remote.test", "INFO, remote");
		// With additivity off, remote.test events go only to the remote appender, not to the root
		// logger's appenders.
		p.setProperty("log4j.additivity.remote.test", "false");
		p.setProperty("log4j.appender.remote", RemoteLogAppender.class.getName());
		p.setProperty("log4j.appender.remote.Servers", "127.0.0.1:" + StandInFixture.standIn().getPort());
		p.setProperty("log4j.appender.remote.PeerName", "remote-test");
		PropertyConfigurator.configure(p);
		Logger logger = Logger.getLogger("remote.test");
		try {
			logger.info("first");
			logger.info("second");
			AdminClient admin = AdminClientTest.admin(true);
			// Starts empty so the polling loop asks at least once.
			LoggingEvent[] events = new LoggingEvent[0];
			// the appender connects half a minute after it is configured
			for (long end = System.currentTimeMillis() + 45000; events.length < 2 && System.currentTimeMillis() < end; Thread.sleep(500))
				events = admin.getLoggingEvents("remote-test", null);
			assertEquals("first", events[0].getRenderedMessage());
			assertEquals("second", events[1].getRenderedMessage());
			// Asks the logserver1 store for the events after the first one, so its newest entry
			// must be second and its oldest must not be first.
			LoggingEvent[] after = admin.getLoggingEvents("logserver1", events[0]);
			assertEquals("second", after[after.length - 1].getRenderedMessage());
			assertFalse("first".equals(after[0].getRenderedMessage()));
		} finally {
			logger.removeAllAppenders();
		}
	}

	@Test
	public void bufferedFileAppenderWritesItsFile() throws Exception {
		// The sub directory does not exist in the new temporary directory, so the appender has to
		// create it for the file to be written.
		File file = new File(Files.createTempDirectory("log").toFile(), "sub/buffered.log");
		BufferedRollingFileAppender appender = new BufferedRollingFileAppender();
		appender.setFile(file.getPath());
		appender.setLayout(new PatternLayout("%m%n"));
		appender.activateOptions();
		appender.doAppend(new LoggingEvent(getClass().getName(), Logger.getLogger("buffered.test"), org.apache.log4j.Level.INFO, "written", null));
		// Waits up to 10 seconds, in 200 ms steps, for the file to grow, because the event is
		// written in the background.
		for (long end = System.currentTimeMillis() + 10000; file.length() == 0 && System.currentTimeMillis() < end; Thread.sleep(200))
			;
		appender.close();
		assertEquals("written" + System.lineSeparator(), new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void bufferedFileAppendersWriteOnlyTheirOwnEvents() throws Exception {
		// Each appender gets its own file in one directory, and every file must hold only its own
		// event once it is closed.
		File dir = Files.createTempDirectory("log").toFile();
		BufferedRollingFileAppender[] appenders = new BufferedRollingFileAppender[2];
		for (int i = 0; i < 2; i++) {
			appenders[i] = new BufferedRollingFileAppender();
			appenders[i].setFile(new File(dir, i + ".log").getPath());
			appenders[i].setLayout(new PatternLayout("%m%n"));
			appenders[i].activateOptions();
			appenders[i].doAppend(new LoggingEvent(getClass().getName(), Logger.getLogger("buffered.test"), org.apache.log4j.Level.INFO, "event " + i, null));
		}
		for (int i = 0; i < 2; i++) {
			appenders[i].close();
			assertEquals("event " + i + System.lineSeparator(), new String(Files.readAllBytes(new File(dir, i + ".log").toPath())));
		}
	}

	@Test
	public void logMemoryKeepsTheLastEvents() {
		// LogMemory is static and shared, so it is cleared and capped at 2 first, then reset to
		// DEFAULT_MAX_ITEMS and cleared again in finally.
		LogMemory.clearEvents();
		LogMemory.setMaxItems(2);
		try {
			for (String m : new String[] { "a", "b", "c" })
				LogMemory.addEvent(new LoggingEvent(getClass().getName(), Logger.getLogger("memory.test"), org.apache.log4j.Level.INFO, m, null));
			// Three events into room for two drops a, the oldest, leaving b then c.
			LoggingEvent[] entries = LogMemory.getEntries();
			assertEquals(2, entries.length);
			assertEquals("b", entries[0].getMessage());
			assertEquals("c", entries[1].getMessage());
		} finally {
			LogMemory.setMaxItems(LogMemory.DEFAULT_MAX_ITEMS);
			LogMemory.clearEvents();
		}
	}
}
