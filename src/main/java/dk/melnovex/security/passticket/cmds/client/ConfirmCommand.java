/*
 * Confirmation request carrying a session, a sign text, an auth type and arbitrary credentials,
 * with a PTException and an isOK flag for the result. Fields are written and read in one fixed
 * order that ends with isOK.
 */
package dk.melnovex.security.passticket.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;
import dk.melnovex.security.passticket.PTException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ConfirmCommand extends AbstractCommand {
  public String sessionID;
  public String signtext;
  public Object credentials;
  public PTException exception;
  public int authType;
  public boolean isOK;

  public ConfirmCommand() {
  }

  public ConfirmCommand(String sessionID, int authType, String signText, Object credentials) {
    this();
    this.sessionID = sessionID;
    this.authType = authType;
    this.signtext = signText;
    this.credentials = credentials;
  }

  protected void readContents(ObjectInputStream in) throws IOException, ClassNotFoundException {
    final int version = in.readInt();
    sessionID = in.readUTF();
    signtext = in.readUTF();
    authType = in.readInt();
    // credentials has no presence flag, because readObject and writeObject carry a null reference
    // as null.
    credentials = in.readObject();
    boolean e = in.readBoolean();
    if(e) exception = (PTException)in.readObject();
    else exception = null;
    isOK = in.readBoolean();
  }

  protected void writeContents(ObjectOutputStream out) throws IOException {
    final int version = 1;
    out.writeInt(version);
    // sessionID and signtext must be non-null for writeUTF. credentials must be serializable, or
    // writeObject throws NotSerializableException.
    out.writeUTF(sessionID);
    out.writeUTF(signtext);
    out.writeInt(authType);
    out.writeObject(credentials);
    out.writeBoolean(exception != null);
    if(exception != null) out.writeObject(exception);
    out.writeBoolean(isOK);
  }
}
