/*
 * Answers every ping with a reply and does nothing else.
 */
package dk.melnovex.peer2peer;

public class PingCommandHandler extends AbstractCommandHandler {

	@Override
	public boolean execute(ICommsCommand cmd, Object userObject) {
		return true;
	}
}
