/*
 * Holds a logon attempt and its outcome in one object. The attempt is a session ID, user ID,
 * credentials, auth type, optional new password and profile name, and the outcome is a User or a
 * PTException. writeContents always writes version 4. readContents accepts older layouts by
 * reading each later field only when the version is high enough, so any new field must be appended
 * at the end under a higher version.
 */
package dk.melnovex.security.passticket.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;
import dk.melnovex.security.passticket.PTException;
import dk.melnovex.security.passticket.User;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LogonCommand extends AbstractCommand {

    public String    sessionID;
    public String    userid;
    /**
     * Sent with writeObject with no flag, so it must be serializable; null is carried as null.
     */
    public Object    credentials;
    public User      user;
    public PTException  exception;

    public int       authType;
    /**
     * Typed as Object and sent with writeObject only when non-null.
     */
    public Object    newPassword;
    public String    profileName;

    public LogonCommand() {
    }

    /**
     * profileName stays null, so the version 4 writer sends false for it.
     */
    public LogonCommand(String session, int type, String uid, Object c,
                        Object np) {
        sessionID = session;
        authType = type;
        userid = uid;
        credentials = c;
        newPassword = np;
    }

    public LogonCommand(String session, int type, String uid, Object c,
                        Object np, String prof) {
        sessionID = session;
        authType = type;
        userid = uid;
        credentials = c;
        newPassword = np;
        profileName = prof;
    }

    public void gotReply(Object userObject) {
    }

    protected void readContents(ObjectInputStream stream)
                throws IOException, ClassNotFoundException {
        int     version;
        boolean u, e;

        // Example: a version 2 stream stops after authType, so newPassword and profileName keep
        // their current values, which are null on a new instance.
        version = stream.readInt();
        sessionID = stream.readUTF();
        userid = stream.readUTF();
        credentials = stream.readObject();
        u = stream.readBoolean();
        e = stream.readBoolean();
        // User comes before exception, in the same order as the two flags and as writeContents.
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
        // The else binds to the inner if, so newPassword is set to null only when a version 3
        // stream carries a false flag.
        if (version>=3)
            if (stream.readBoolean())
                newPassword = stream.readObject();
            else
                newPassword = null;
        if (version>=4)
            if (stream.readBoolean())
                profileName = stream.readUTF();
            else
                profileName = null;
    }


    protected void writeContents(ObjectOutputStream stream) throws IOException {
        stream.writeInt(4); // version
        stream.writeUTF(sessionID);
        stream.writeUTF(userid);
        stream.writeObject(credentials);
        stream.writeBoolean(user!=null);
        stream.writeBoolean(exception!=null);
        if (user!=null)
            user.writeExternal(stream);
        if (exception!=null) {
            stream.writeObject(exception);
        }
        // authType is written unconditionally after the user and exception blocks, where version 2
        // readers expect it.
        stream.writeInt(authType);
        stream.writeBoolean(newPassword!=null);
        if (newPassword!=null)
            stream.writeObject(newPassword);
        stream.writeBoolean(profileName!=null);
        if (profileName!=null)
            stream.writeUTF(profileName);
    }
}
