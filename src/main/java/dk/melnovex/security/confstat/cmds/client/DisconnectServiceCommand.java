package dk.melnovex.security.confstat.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Command send between the Services which disconnects one remote service from a
 * remote service
 * */
public class DisconnectServiceCommand extends AbstractCommand {

	private static final long serialVersionUID = 6329524168084472812L;

	public DisconnectServiceCommand() {
	}

	protected void readContents(ObjectInputStream in) throws IOException, ClassNotFoundException {
	}

	protected void writeContents(ObjectOutputStream out) throws IOException {
	}

}
