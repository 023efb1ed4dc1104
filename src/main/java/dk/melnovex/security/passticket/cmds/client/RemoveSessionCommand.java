/*
 * Asks to remove the session with the given ID; on the wire it is a version int followed by the
 * session ID.
 */
package dk.melnovex.security.passticket.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class RemoveSessionCommand extends AbstractCommand {

    public String sessionID;


    public RemoveSessionCommand() {
    }

    public RemoveSessionCommand(String id) {
        sessionID = id;
    }


    public void gotReply(Object userObject) {}


    protected void readContents(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        // The version is read and discarded.
        stream.readInt(); // skip version
        sessionID = stream.readUTF();
    }


    protected void writeContents(ObjectOutputStream stream) throws IOException {
        stream.writeInt(1); // version
        // sessionID must be non-null, because writeUTF cannot write null.
        stream.writeUTF(sessionID);
    }

}
