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

		AdminClient.setProperties(p);
		Agent.setProperties(p);

		try {
			String sessionId = Agent.getInstance().newSession(null);
			Agent.getInstance().logon(sessionId, "admin", "password");

			AdminClient client = AdminClient.getInstance(sessionId);

			Service services[] = client.listServices();
			System.out.println(services);

			LoggingEvent entries[] = client.getLoggingEvents("logserver1", null);
			System.out.println(entries);

			ServerEntry configuration[] = client.getConfigurationEntries();
			System.out.println(configuration);

			client.createConfigurationServerEntry("test", "Test description", "", "abstract");
			client.createConfigurationGroupEntry("test", "bonus", "Test en hest");
			client.createConfigurationProperty("test", "bonus", "kamel", "42", "Kamel test");
			client.updateConfigurationProperty("test", "bonus", "kamel", "44", "Kamel testings");

		} catch (Exception e) {
			e.printStackTrace();
		}


	}

}
