/*
 * Stand-in for the configuration server's handlers: serves each service's configuration from the
 * data file (keys "config.<service>.<key>") and takes the statistics that services push.
 */
package standin;

import java.util.Properties;

import dk.melnovex.peer2peer.Peer;
import dk.melnovex.security.confstat.cmds.client.ConfigCommand;
import dk.melnovex.security.confstat.cmds.client.StatisticsDetailsCommand;

class ConfigServer {
	private final StandIn standIn;

	ConfigServer(StandIn standIn) {
		this.standIn = standIn;
	}

	void register(Peer peer) {
		StandIn.on(peer, ConfigCommand.class, (p, cmd) -> {
			cmd.properties = configuration(cmd.getServerName());
			cmd.setSystemConfiguration(standIn.get("system.configuration", ""));
			return true;
		});
		StandIn.on(peer, StatisticsDetailsCommand.class, (p, cmd) -> false);
	}

	/** The service's properties, or null for a service the data file does not name. */
	Properties configuration(String service) {
		String prefix = "config." + service + ".";
		Properties props = null;
		for (String key : standIn.data.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				if (props == null)
					props = new Properties();
				props.setProperty(key.substring(prefix.length()), standIn.get(key));
			}
		}
		return props;
	}
}
