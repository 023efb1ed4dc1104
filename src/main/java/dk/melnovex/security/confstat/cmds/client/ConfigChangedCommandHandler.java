/*
 * Applies a ConfigChangedCommand to a ConfigClient user object: it first calls the static
 * initiateUpdateFromMaster(true), then passes the table and the configuration string to the
 * matching configurationUpdated overload, calling both when both are present. Other user objects
 * are ignored, and false is returned in every case.
 */
package dk.melnovex.security.confstat.cmds.client;

import dk.melnovex.managed.service.client.ConfigClient;
import dk.melnovex.peer2peer.AbstractCommandHandler;
import dk.melnovex.peer2peer.ICommsCommand;

import java.util.Properties;

/**
 * Updates the configuration on the config client
 */

public class ConfigChangedCommandHandler extends AbstractCommandHandler {

	/**
	 * Constructor for ConfigChangedCommandHandler
	 */
	public ConfigChangedCommandHandler() {
		super();
	}

	public boolean execute(ICommsCommand cmd, Object userObject) {
		if (userObject instanceof ConfigClient) {
			ConfigClient.initiateUpdateFromMaster(true);
			String serverName = ((ConfigChangedCommand) cmd).serverName;
			Properties props = ((ConfigChangedCommand) cmd).props;
			String config = ((ConfigChangedCommand) cmd).config;

			ConfigClient configClient = (ConfigClient) userObject;
			if (props != null) {
				configClient.configurationUpdated(serverName, props);
			}
			if (config != null) {
				configClient.configurationUpdated(serverName, config);
			}
		}

		return false;
	}

}
