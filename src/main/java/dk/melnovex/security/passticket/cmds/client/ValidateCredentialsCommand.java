/*
 * Checks credentials for a user ID within a session and auth type, and carries back a User or a
 * PTException in the same object. The layout is session ID, user ID, credentials, two presence
 * flags, then the flagged User and exception, and from version 2 the authType. This matches the
 * first two versions of LogonCommand.
 */
package dk.melnovex.security.passticket.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;
import dk.melnovex.security.passticket.PTException;
import dk.melnovex.security.passticket.User;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ValidateCredentialsCommand extends AbstractCommand {

    public String    sessionID;
    public String    userid;
    public Object    credentials;
    public User      user;
    public PTException  exception;

    public int       authType;

    public ValidateCredentialsCommand() {
    }


    public ValidateCredentialsCommand(String session, int type, String uid, Object c) {
        sessionID = session;
        authType  = type;
        userid    = uid;
        credentials = c;
    }


    public void gotReply(Object userObject) {
    }


    protected void readContents(ObjectInputStream stream)
                throws IOException, ClassNotFoundException {
        int     version;
        boolean u, e;

        // A version 1 stream has no authType, so the field keeps its current value, which is 0 on
        // a new instance.
        version = stream.readInt();
        sessionID   = stream.readUTF();
        userid      = stream.readUTF();
        credentials = stream.readObject();
        u           = stream.readBoolean();
        e           = stream.readBoolean();

        if (u) {
            user = new User();
            user.readExternal(stream);
        } else {
            user = null;
        }

        if (e) {
            exception = (PTException) stream.readObject();
        } else {
            exception = null;
        }

        if (version>=2)
            authType = stream.readInt();
    }


    protected void writeContents(ObjectOutputStream stream) throws IOException {
        stream.writeInt(2); // version
        stream.writeUTF(sessionID);
        stream.writeUTF(userid);
        // Sent with writeObject, so the credentials must be serializable; null is carried as null.
        stream.writeObject(credentials);
        stream.writeBoolean(user!=null);
        stream.writeBoolean(exception!=null);
        if (user!=null)
            user.writeExternal(stream);
        if (exception!=null)
            stream.writeObject(exception);
        // Written last, after the optional blocks, where the version 2 read expects it.
        stream.writeInt(authType);
    }

}
