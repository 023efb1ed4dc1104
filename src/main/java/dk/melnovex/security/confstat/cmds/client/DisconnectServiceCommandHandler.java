/*
 * Handles a disconnect command by calling doDisconnect on a ConfigClient user object; the
 * command's content is not read, other user objects are ignored, and false is always returned.
 */
package dk.melnovex.security.confstat.cmds.client;

import dk.melnovex.managed.service.client.ConfigClient;
import dk.melnovex.peer2peer.AbstractCommandHandler;
import dk.melnovex.peer2peer.ICommsCommand;

/**
 * disconnects the config client
 */
public class DisconnectServiceCommandHandler extends AbstractCommandHandler {

	public DisconnectServiceCommandHandler() {
		super();
	}

	/**
	 * disconnects the config client
	 */
	public boolean execute(ICommsCommand cmd, Object userObject) {

		if (userObject instanceof ConfigClient) {
			ConfigClient confClient = (ConfigClient) userObject;
			confClient.doDisconnect();
		}

		return false;
	}

}
