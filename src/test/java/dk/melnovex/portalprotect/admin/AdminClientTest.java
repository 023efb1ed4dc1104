/*
 * Checks the admin client against the shared StandIn server: listing connected services, creating,
 * updating and deleting configuration entries, the error codes for missing, duplicate and
 * unauthorized requests, and a changed property reaching the agent's listeners and
 * ConfigurationRegistry. admin() builds a client for a fresh session, logged on as admin or not,
 * and other test classes use it too. assertRefused and entry are small helpers the tests share.
 */
package dk.melnovex.portalprotect.admin;

import static org.junit.Assert.*;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import dk.melnovex.portalprotect.admin.config.GroupEntry;
import dk.melnovex.portalprotect.admin.config.ServerEntry;
import dk.melnovex.security.passticket.IConfigListener;
import dk.melnovex.security.passticket.IPTServer;
import net.jalrevan.security.framework.configuration.ConfigurationRegistry;
import standin.StandInFixture;

public class AdminClientTest {
	/** An admin client of a session logged on through the agent, as TestAdmin makes it. */
	public static AdminClient admin(boolean logon) throws Exception {
		IPTServer agent = StandInFixture.agent();
		Properties p = new Properties();
		// Server address and name are set through the static setProperties before getInstance
		// builds the client.
		p.setProperty("portalprotect.config.servers", "127.0.0.1:" + StandInFixture.standIn().getPort());
		p.setProperty("portalprotect.server.name", "webserver1");
		AdminClient.setProperties(p);
		String sessionId = agent.newSession("127.0.0.1");
		// Without a logon the session has no user, which the refusal test uses to get
		// ERROR_ACCESS_DENIED.
		if (logon)
			agent.logon(sessionId, "admin", "password");
		return AdminClient.getInstance(sessionId);
	}

	@Test
	public void listsTheConnectedServices() throws Exception {
		// Returns when PTAgent is found running with a ping time of at least 0; reaching the end
		// of the list fails the test.
		for (Service service : admin(true).listServices())
			if (service.getName().equals("PTAgent")) {
				assertTrue(service.getStatus().isRunning());
				assertTrue(service.pingTime >= 0);
				return;
			}
		fail("PTAgent not listed");
	}

	@Test
	public void editsTheConfiguration() throws Exception {
		AdminClient admin = admin(true);
		// Entries are created server first, then group, then property, and deleted in reverse,
		// since a group needs its server and a property its group.
		admin.createConfigurationServerEntry("edited", "an entry", "", "abstract");
		admin.createConfigurationGroupEntry("edited", "g", "a group");
		admin.createConfigurationProperty("edited", "g", "k", "1", "a property");
		admin.updateConfigurationProperty("edited", "g", "k", "2", "changed");
		GroupEntry group = entry(admin, "edited").groups[0];
		assertEquals("g", group.name);
		assertEquals("2", group.properties[0].value);
		assertEquals("changed", group.properties[0].description);
		admin.deleteConfigurationProperty("edited", "g", "k");
		admin.deleteConfigurationGroupEntry("edited", "g");
		admin.deleteConfigurationServerEntry("edited");
		assertNull(entry(admin, "edited"));
	}

	@Test
	public void missingOrExistingEntriesAndStrangersAreRefused() throws Exception {
		AdminClient admin = admin(true);
		// Each call breaks one rule: a group under a missing server, a server that already exists,
		// an update in a missing group, a property that already exists and the delete of a missing
		// key.
		assertRefused(AdminException.ERROR_CONFIG_SERVER_DID_NOT_EXIST, () -> admin.createConfigurationGroupEntry("nosuchserver", "g", ""));
		assertRefused(AdminException.ERROR_CONFIG_SERVER_ALREADY_EXIST, () -> admin.createConfigurationServerEntry("PTAgent", "", "", ""));
		assertRefused(AdminException.ERROR_CONFIG_GROUP_DID_NOT_EXIST, () -> admin.updateConfigurationProperty("PTAgent", "nosuchgroup", "clusters", "", ""));
		assertRefused(AdminException.ERROR_CONFIG_PROPERTY_ALREADY_EXIST, () -> admin.createConfigurationProperty("PTAgent", "default", "clusters", "1", ""));
		assertRefused(AdminException.ERROR_CONFIG_PROPERTY_DID_NOT_EXIST, () -> admin.deleteConfigurationProperty("PTAgent", "default", "nosuchkey"));
		// A client whose session never logged on is refused even a read of the entries.
		AdminClient stranger = admin(false);
		assertRefused(AdminException.ERROR_ACCESS_DENIED, () -> stranger.getConfigurationEntries());
	}

	@Test
	public void aChangedPropertyIsPushedToTheService() throws Exception {
		AdminClient admin = admin(true);
		final BlockingQueue<Properties> heard = new LinkedBlockingQueue<Properties>();
		// Only the one-argument configUpdated records what it hears; the named variant ignores its
		// call.
		IConfigListener listener = new IConfigListener() {
			public void configUpdated(Properties props) {
				heard.add(props);
			}

			public void configUpdated(String cfgName, Properties props) {
			}
		};
		IPTServer agent = StandInFixture.agent();
		agent.addConfigListener(listener);
		try {
			admin.createConfigurationProperty("PTAgent", "default", "admin.test.pushed", "yes", "");
			// The push arrives asynchronously, so poll waits up to 10 seconds; a timeout yields
			// null, and calling getProperty on it fails the test.
			assertEquals("yes", heard.poll(10, TimeUnit.SECONDS).getProperty("admin.test.pushed"));
			// The registry may be updated after the listener, so it is polled up to 50 times at
			// 100 ms.
			for (int i = 0; i < 50 && ConfigurationRegistry.getInstance().getProperties().getProperty("admin.test.pushed") == null; i++)
				Thread.sleep(100);
			assertEquals("yes", ConfigurationRegistry.getInstance().getProperties().getProperty("admin.test.pushed"));
		} finally {
			// The delete is pushed as well, so the next properties heard must no longer hold the
			// key.
			admin.deleteConfigurationProperty("PTAgent", "default", "admin.test.pushed");
			assertNull(heard.poll(10, TimeUnit.SECONDS).getProperty("admin.test.pushed"));
			agent.removeConfigListener(listener);
		}
	}

	/**
	 * Like Runnable but allowed to throw, so admin calls with checked exceptions fit in a lambda.
	 */
	interface Call {
		void run() throws Exception;
	}

	/**
	 * Passes only when the call throws AdminException with the given code; a normal return fails,
	 * and any other exception propagates.
	 */
	static void assertRefused(int errorCode, Call call) throws Exception {
		try {
			call.run();
			fail();
		} catch (AdminException e) {
			assertEquals(errorCode, e.getErrorCode());
		}
	}

	/**
	 * Searches the entries by name and returns null when none matches.
	 */
	static ServerEntry entry(AdminClient admin, String name) throws Exception {
		for (ServerEntry entry : admin.getConfigurationEntries())
			if (entry.name.equals(name))
				return entry;
		return null;
	}
}
