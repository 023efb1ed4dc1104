/*
 * Asks for the User tied to a session ID and carries that User back in the same object. After a
 * version int and the session ID comes a presence flag, and the User is then written and read
 * through its own writeExternal and readExternal.
 */
package dk.melnovex.security.passticket.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;
import dk.melnovex.security.passticket.User;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class GetUserInfoCommand extends AbstractCommand {
    public String sessionID;
    public User  user;


    public GetUserInfoCommand() {
    }

    public GetUserInfoCommand(String id) {
        sessionID = id;
    }


    public void gotReply(Object userObject) {
    }


    protected void readContents(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        boolean b;

        stream.readInt(); // skip version
        // sessionID has no presence flag, so it must be non-null when written, because writeUTF
        // cannot write null.
        sessionID = stream.readUTF();
        b = stream.readBoolean();
        if (b) {
            // A fresh User is filled by readExternal, which must consume exactly what
            // writeExternal wrote, or the following bytes are misread.
            user = new User();
            user.readExternal(stream);
        } else {
            user = null;
        }
    }


    protected void writeContents(ObjectOutputStream stream) throws IOException {
        boolean b;

        stream.writeInt(1); // version
        stream.writeUTF(sessionID);
        b = (user!=null);
        stream.writeBoolean(b);
        if (b) user.writeExternal(stream);
    }
}
