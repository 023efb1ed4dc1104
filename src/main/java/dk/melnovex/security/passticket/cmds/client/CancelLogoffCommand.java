/*
 * Carries a session identifier across the peer-to-peer link as a logoff cancellation request. The
 * stream holds a version int followed by the identifier.
 */
package dk.melnovex.security.passticket.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CancelLogoffCommand extends AbstractCommand {
  public String sessionID;

  public CancelLogoffCommand() {
    super();
  }

  public CancelLogoffCommand(String sessionID) {
    this();
    this.sessionID = sessionID;
  }

  public void gotReply(Object userObject) {

  }

  protected void readContents(ObjectInputStream in) throws IOException, ClassNotFoundException {
    int version = in.readInt();
    sessionID = in.readUTF();
  }

  /**
   * sessionID must be non-null here, because writeUTF has no encoding for null. readContents
   * expects exactly this int-then-string order.
   */
  protected void writeContents(ObjectOutputStream out) throws IOException {
    final int version = 1;
    out.writeInt(version);
    out.writeUTF(sessionID);
  }
}
