/*
 * Stores the remote peer's name and compression support on the Peer that AbstractCommandHandler
 * saved before calling execute.
 */
package dk.melnovex.peer2peer;

import dk.melnovex.log.Logger;

public class IdentifyPeerCommandHandler extends AbstractCommandHandler {
	private static final String loggerName = "PEER";
	
	@Override
	public boolean execute(ICommsCommand commsCmd, Object userObject) {
		IdentifyPeerCommand cmd = (IdentifyPeerCommand)commsCmd;

		if (Logger.isDebugEnabled(loggerName)) {
			Logger.debug(loggerName, "PEER40011",
					"Remote peer identified as " + cmd.peerName);
		}
		currentPeer.setRemoteName(cmd.peerName);
		currentPeer.doesRemoteSupportCompression = cmd
				.isCompressionSupported();
		// False means no reply goes back to the sender.
		return false;
	}
}
