package dk.melnovex.security.confstat.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class StopServiceCommand extends AbstractCommand {

	private static final long serialVersionUID = 5187620583376295856L;

	@Override
	protected void readContents(ObjectInputStream in) throws IOException, ClassNotFoundException {
		//nothing to do , subtype of AbstractCommand
	}

	@Override
	protected void writeContents(ObjectOutputStream out) throws IOException {
	  //nothing to do , subtype of AbstractCommand
	}

}
