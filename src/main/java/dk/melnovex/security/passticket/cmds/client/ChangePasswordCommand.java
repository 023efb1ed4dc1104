/*
 * Request and reply for a password change. The caller fills in the session and both passwords, and
 * the reply side can carry back a User, a PTException, or both. Both presence flags come before
 * both objects in the stream, and readContents reads them in that same order.
 */
package dk.melnovex.security.passticket.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;
import dk.melnovex.security.passticket.PTException;
import dk.melnovex.security.passticket.User;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ChangePasswordCommand extends AbstractCommand {
  public String sessionID;
  public String oldPassword;
  public String password;
  public User user;
  public PTException exception;

  public ChangePasswordCommand() {
    super();
  }

  public ChangePasswordCommand(String sessionID, String oldPassword, String password) {
    this();
    this.sessionID = sessionID;
    this.oldPassword = oldPassword;
    this.password = password;
  }

  public void gotReply(Object userObject) {

  }

  protected void readContents(ObjectInputStream in) throws IOException, ClassNotFoundException {
    int version = in.readInt();
    sessionID = in.readUTF();
    oldPassword = in.readUTF();
    password = in.readUTF();
    // Both flags are read before either object, mirroring writeContents. Reading an object between
    // the two flags would misalign every later read.
    boolean ui = in.readBoolean();
    boolean ex = in.readBoolean();
    user = ui ? (User) in.readObject() : null;
    exception = ex ? (PTException) in.readObject() : null;
  }

  protected void writeContents(ObjectOutputStream out) throws IOException {
    final int version = 1;
    out.writeInt(version);
    // All three strings must be non-null, since writeUTF cannot encode null.
    out.writeUTF(sessionID);
    out.writeUTF(oldPassword);
    out.writeUTF(password);
    out.writeBoolean(user != null);
    out.writeBoolean(exception != null);
    if(user != null) out.writeObject(user);
    if(exception != null) out.writeObject(exception);
  }
}
