/*
 * Passes the user id and credentials to the current Peer and records any LoginException message as
 * the reason.
 */
package dk.melnovex.peer2peer;

class LoginCommandHandler extends AbstractCommandHandler {

	@Override
	public boolean execute(ICommsCommand commsCmd, Object userObject) {
		LoginCommand cmd = (LoginCommand)commsCmd;
		cmd.reason="";// We reuse the packet - need clean slate
		try {
			currentPeer.setLoginInformation(cmd.userid, cmd.credentials);
		} catch (LoginException le) {
			cmd.reason = le.getMessage();
		}
		
		// Always true, so a reply with reason is sent whether or not the login failed.
		return true;
	}
}
