/*
 * Session creation request and reply. The request names a client IP, an optional requested and old
 * session, and a segment, and the reply returns a User or a PTException. Streams are written at
 * version 3, and readContents accepts versions 1 to 3 by gating later fields on the version it
 * reads. sessionID itself is never written; gotReply derives it from the returned User.
 */
package dk.melnovex.security.passticket.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;
import dk.melnovex.security.passticket.PTException;
import dk.melnovex.security.passticket.User;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CreateSessionCommand extends AbstractCommand {
  public String clientIP;
  public User user=null;
  public String sessionID=null;
  public String oldSessionID=null;
  public String requestedSessionID = null;
  public PTException exception = null;
  public short segmentId = 0;

  public CreateSessionCommand() {
  }

  public CreateSessionCommand(String clientIP, String requestedSessionID, String oldSessionID, short segmentId) {
    this();
    this.clientIP = clientIP;
    this.requestedSessionID = requestedSessionID;
    this.oldSessionID = oldSessionID;
    this.segmentId=segmentId;
  }

  /**
   * Leaves segmentId at its default of 0.
   */
  public CreateSessionCommand(String clientIP, String requestedSessionID, String oldSessionID) {
    this();
    this.clientIP = clientIP;
    this.requestedSessionID = requestedSessionID;
    this.oldSessionID = oldSessionID;
  }

  public void gotReply(Object userObject) {
    // sessionID stays unchanged when no User came back.
    if(user!=null){
      sessionID=user.sessionID;
    }
  }

  protected void readContents(ObjectInputStream in) throws IOException, ClassNotFoundException {
    int version = in.readInt();
    // All three flags come first, then the values they guard, in the same order as writeContents.
    boolean ci = in.readBoolean();
    boolean ui = in.readBoolean();
    boolean osi = in.readBoolean();

    clientIP = ci ? in.readUTF() : null;
    if (ui) {
      user = new User();
      // The User is read into a fresh instance through its own readExternal rather than
      // readObject, matching writeExternal on the write side.
      user.readExternal(in);
    } else {
      user = null;
    }
    oldSessionID = osi ? in.readUTF() : null;

    // These are reset first so that a version 1 stream, which lacks them, leaves them null.
    requestedSessionID = null;
    exception = null;
    if(version > 1) {
      // Version 2 added requestedSessionID and exception
      if(in.readBoolean()) requestedSessionID = in.readUTF();
      if(in.readBoolean()) exception = (PTException)in.readObject();
    }
    // segmentId is not reset. A version 1 or 2 stream therefore leaves whatever value the instance
    // already held, which is 0 for a fresh one.
    if(version > 2) {
      segmentId = in.readShort();
    }
  }

  protected void writeContents(ObjectOutputStream out) throws IOException {
    final int version = 3;
    out.writeInt(version);
    out.writeBoolean(clientIP != null);
    out.writeBoolean(user != null);
    out.writeBoolean(oldSessionID != null);

    if (clientIP != null) out.writeUTF(clientIP);
    if (user != null) user.writeExternal(out);
    if (oldSessionID != null) out.writeUTF(oldSessionID);

    // Fields added in later versions follow the version 1 fields, and readContents reads them only
    // when the version is high enough. Adding a field needs both a version bump and a matching
    // gate there.
    out.writeBoolean(requestedSessionID != null);
    if (requestedSessionID != null) out.writeUTF(requestedSessionID);
    out.writeBoolean(exception != null);
    if (exception != null) out.writeObject(exception);
    out.writeShort(segmentId);
  }
}
