/*
 * Sets a key to an arbitrary object in a session's state. It uses the same layout as
 * ModifyStateCommand, except that the value is sent with writeObject and there is no persistent
 * flag, so the value must be serializable.
 */
package dk.melnovex.security.passticket.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ModifyStateObjectCommand extends AbstractCommand {
    public String  sessionID;
    public String  key;
    public Object  value;


    public ModifyStateObjectCommand() {
    }

    public ModifyStateObjectCommand(String id, String nk, Object v) {
        sessionID  = id;
        key        = nk;
        value      = v;
    }


    public void gotReply(Object userObject) {
    }


    protected void readContents(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        boolean v;

        // The version is read and ignored.
        stream.readInt(); // skip version
        v = stream.readBoolean();
        sessionID  = stream.readUTF();
        key        = stream.readUTF();
        // When the flag is false, value keeps its current content, which is null on a new
        // instance.
        if (v)
            value = stream.readObject();
    }


    protected void writeContents(ObjectOutputStream stream) throws IOException {
        stream.writeInt(3); // version
        // The flag goes first so that, after reading the two strings, the reader knows whether an
        // object follows.
        stream.writeBoolean(value!=null);
        stream.writeUTF(sessionID);
        stream.writeUTF(key);
        if (value!=null)
            stream.writeObject(value);
    }

}
