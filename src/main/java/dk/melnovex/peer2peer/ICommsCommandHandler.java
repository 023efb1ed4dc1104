package dk.melnovex.peer2peer;

public interface ICommsCommandHandler 
{
	/**
	 * Executes the command.
	 * <br><br><code>
	 * Implementation example:
	 *  <br>SayHelloCommand cmd = (SayHelloCommand)commsCmd;
	 *  <br>cmd.helloWorld();
	 *  <br>return true;
	 * </code>
	 * 
	 * @param peer
	 * @param cmd the command to process
	 * @param userObject override userObject specified to the requesting client
	 * 
	 * @return true indicating that the command requires reply back to the client or false
	 */
	public boolean execute(Peer peer, ICommsCommand cmd, Object userObject);
	
}
