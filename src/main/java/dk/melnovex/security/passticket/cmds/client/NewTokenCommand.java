/*
 * Requests a new token for a session and auth type, and carries the token, a PTException or a User
 * back in the same object. It writes version 2: the auth type, then a flag plus value for each of
 * session ID, token, exception and User. The reader also accepts version 1 by skipping the User
 * block.
 */
package dk.melnovex.security.passticket.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;
import dk.melnovex.security.passticket.PTException;
import dk.melnovex.security.passticket.User;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class NewTokenCommand extends AbstractCommand {
    public String    sessionID;
    public String    token;
    public PTException  exception;
    public int          authType;
    public User         user;

    public NewTokenCommand() {
    }


    public NewTokenCommand(String session, int type) {
        sessionID = session;
        authType = type;
    }

    /**
     * The third argument is stored as the token.
     */
    public NewTokenCommand(String session, int type, String userid) {
        sessionID = session;
        authType = type;
        token     = userid;
    }

    public void gotReply(Object userObject) {
    }

    protected void readContents(ObjectInputStream stream)
                throws IOException, ClassNotFoundException {
        int     version;

        version = stream.readInt();
        // Versions 1 and later share the auth type and three flagged fields; a version of 0 or
        // less reads nothing further.
        if (version>=1) {
            authType = stream.readInt();
            if (stream.readBoolean())
                sessionID = stream.readUTF();
            else
                sessionID = null;

            if (stream.readBoolean())
                token = stream.readUTF();
            else
                token = null;

            if (stream.readBoolean())
                exception = (PTException) stream.readObject();
            else
                exception = null;
        }
        // Only version 2 and later carry the User; for version 1 the user field keeps its current
        // value.
        if (version>=2) {
            if (stream.readBoolean()) {
                user = new User();
                user.readExternal(stream);
            } else {
                user = null;
            }
        }
    }


    protected void writeContents(ObjectOutputStream stream) throws IOException {
        // Write order must match the reader: auth type, session ID, token, exception, User.
        stream.writeInt(2); // version
        stream.writeInt(authType);
        stream.writeBoolean(sessionID!=null);
        if (sessionID!=null)
            stream.writeUTF(sessionID);
        stream.writeBoolean(token!=null);
        if (token!=null)
            stream.writeUTF(token);
        stream.writeBoolean(exception!=null);
        if (exception!=null)
            stream.writeObject(exception);
        stream.writeBoolean(user!=null);
        if (user!=null)
            user.writeExternal(stream);
    }
}
