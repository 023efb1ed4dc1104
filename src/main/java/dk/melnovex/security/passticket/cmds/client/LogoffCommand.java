/*
 * Sends a logoff for a session ID, with a flag for delayed logoff. It writes version 2 and reads
 * both the version 1 and version 2 layouts.
 */
package dk.melnovex.security.passticket.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LogoffCommand extends AbstractCommand {

    public String  sessionID;
    public boolean delayedLogoff;


    public LogoffCommand() {
    }

    public LogoffCommand(String id) {
        sessionID = id;
        delayedLogoff = false;
    }

    public LogoffCommand(String id, boolean del) {
        sessionID = id;
        delayedLogoff = del;
    }

    public void gotReply(Object userObject) {
    }


    protected void readContents(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        int version;

        // A version 1 stream ends after the session ID, so delayedLogoff keeps its current value,
        // which is false on a new instance.
        version = stream.readInt();
        sessionID = stream.readUTF();
        if (version>=2)
            delayedLogoff = stream.readBoolean();
    }


    protected void writeContents(ObjectOutputStream stream) throws IOException {
        // Raising this number needs a matching version check in readContents for any field
        // appended after delayedLogoff.
        stream.writeInt(2); // version
        stream.writeUTF(sessionID);
        stream.writeBoolean(delayedLogoff);
    }
}
