/*
 * Carries a Vector of statistics detail objects, serialized as version 1 with a presence flag
 * ahead of the Vector.
 */
package dk.melnovex.security.confstat.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class StatisticsDetailsCommand extends AbstractCommand {

	public Vector listOfStatisticsDetailsDataObjects = null;
	
	protected void readContents(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		int ver = in.readInt();
		// With a version below 1, the list keeps its previous value.
		if (ver >= 1) {
			if (in.readBoolean())
				listOfStatisticsDetailsDataObjects = (Vector) in.readObject();
			else
				listOfStatisticsDetailsDataObjects = null;
		}

	}

	protected void writeContents(ObjectOutputStream out) throws IOException {
		out.writeInt(1);

		out.writeBoolean(listOfStatisticsDetailsDataObjects != null);
		if (listOfStatisticsDetailsDataObjects != null)
			out.writeObject(listOfStatisticsDetailsDataObjects);
	}
	
	/**
	 * Gives the Vector's own toString, or a fixed message when the list is null.
	 */
	public String toString(){
		if(listOfStatisticsDetailsDataObjects != null)
			return listOfStatisticsDetailsDataObjects.toString();
		else
			return "no statistics available";
	}

}
