/*
 * Sets a key to a string value in a session's state, marked persistent or not. On the wire the
 * value's presence flag comes before the session ID and key, then the value if present, then the
 * persistent flag.
 */
package dk.melnovex.security.passticket.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ModifyStateCommand extends AbstractCommand {
    public String  sessionID;
    public String  key;
    public String  value;
    public boolean persistent;


    public ModifyStateCommand() {
    }

    public ModifyStateCommand(String id, String nk, String v, boolean per) {
        sessionID  = id;
        key        = nk;
        value      = v;
        persistent = per;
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
            value = stream.readUTF();
        persistent = stream.readBoolean();
    }


    protected void writeContents(ObjectOutputStream stream) throws IOException {
        stream.writeInt(3); // version
        // The flag is written first because the reader needs it before it reaches the optional
        // value between key and persistent.
        stream.writeBoolean(value!=null);
        // sessionID and key have no flag and must be non-null, because writeUTF cannot write null.
        stream.writeUTF(sessionID);
        stream.writeUTF(key);
        if (value!=null)
            stream.writeUTF(value);
        stream.writeBoolean(persistent);

    }

}
