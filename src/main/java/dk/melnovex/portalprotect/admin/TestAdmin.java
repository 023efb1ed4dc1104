/*
 * Drives the admin client end to end. The same Properties go to both the admin client and the
 * agent, and the agent opens a session and logs on. The session id then binds an AdminClient,
 * which reads services, log events and configuration entries before it creates and updates a test
 * configuration server, group and property.
 */
package dk.melnovex.portalprotect.admin;

import dk.melnovex.portalprotect.admin.config.ServerEntry;
import dk.melnovex.security.passticket.Agent;

import java.util.Properties;

import org.apache.log4j.spi.LoggingEvent;

public class TestAdmin {
	public static void main(String args[]) {
		Properties p = new Properties();
		p.setProperty("portalprotect.config.servers", "localhost:21233");
		p.setProperty("portalprotect.server.name", "webserver1");

		// Both are configured from one Properties object before either getInstance call below.
		AdminClient.setProperties(p);
		Agent.setProperties(p);

		try {
			String sessionId = Agent.getInstance().newSession(null);
			Agent.getInstance().logon(sessionId, "admin", "password");

			AdminClient client = AdminClient.getInstance(sessionId);

			Service services[] = client.listServices();
			// Each loop also checks for a null array, so a call that returns nothing prints
			// nothing instead of failing.
			for (int i = 0; services != null && i < services.length; i++)
				System.out.println(services[i].getName() + " " + services[i].getStatus() + " ping " + services[i].pingTime + " ms");

			LoggingEvent entries[] = client.getLoggingEvents("logserver1", null);
			for (int i = 0; entries != null && i < entries.length; i++)
				System.out.println(entries[i].getLevel() + " " + entries[i].getLoggerName() + " " + entries[i].getRenderedMessage());

			ServerEntry configuration[] = client.getConfigurationEntries();
			for (int i = 0; configuration != null && i < configuration.length; i++)
				System.out.println(configuration[i].name + " (" + configuration[i].type + "): " + configuration[i].description);

			// The steps run in order: server, then group, then property, and each names the entry
			// before it. The update then changes the property just created from 42 to 44.
			client.createConfigurationServerEntry("test", "Test description", "", "abstract");
			client.createConfigurationGroupEntry("test", "bonus", "Test en hest");
			client.createConfigurationProperty("test", "bonus", "kamel", "42", "Kamel test");
			client.updateConfigurationProperty("test", "bonus", "kamel", "44", "Kamel testings");

		} catch (Exception e) {
			// A failure at logon or in any admin call skips every later step, and the stack trace
			// is the only report.
			e.printStackTrace();
		}


	}

}
