package dk.melnovex.peer2peer;

import dk.melnovex.log.Logger;

public abstract class AbstractCommandHandler implements ICommsCommandHandler {
	private static final String loggerName = "PEER";
	protected Peer currentPeer;

	/**
	 * Override this method for implementing the handler
	 * 
	 * @param cmd
	 * @param userObject
	 * @return
	 */
	public abstract boolean execute(ICommsCommand cmd, Object userObject);
		
	/**
	 * Executes the command.
	 * <br><br><code>
	 * Implementation example:
	 *  <br>SayHelloCommand cmd = (SayHelloCommand)commsCmd;
	 *  <br>cmd.helloWorld();
	 *  <br>return true;
	 * </code>
	 * 
	 * @param peer instance representing the connection to the caller
	 * @param cmd the command to process
	 * @param userObject override userObject specified to the requesting client
	 * 
	 * @return true indicating that the command requires reply back to the client or false
	 */
	public boolean execute(Peer peer, ICommsCommand cmd, Object userObject) {
		this.currentPeer = peer;
		if (Logger.isDebugEnabled(loggerName)) {
			Logger.debug(loggerName, "PEER40010",
					"Executing request " + this.getClass().getName());
		}
		if(Boolean.getBoolean("usi.debug.nocatchcommandexceptions")) {
			return _execute(cmd, userObject);
		} else {
			try {
				return _execute(cmd, userObject);
			} catch(Throwable t) {
				Logger.error(loggerName, "PEER49999", null, "A error occurred while processing command, check stacktrace", t);
				return true;
			}
		}
	}
	
	protected boolean _execute(ICommsCommand cmd, Object userObject) {
		boolean rc;
		rc = execute(cmd, userObject);
		return rc;
	}
}
