/*
 * Queries an ACL by name and identifier under an authorization plugin type, with the entries
 * Vector or a PTException as the reply. All four presence flags are written together after the
 * plugin type, followed by the present values in the same order.
 */
package dk.melnovex.security.passticket.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;
import dk.melnovex.security.passticket.PTException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class GetAclCommand extends AbstractCommand{
  public int authorizationPluginType;
  public String aclName;
  public String identifier;
  public Vector aclEntries;
  public PTException exception;

  public GetAclCommand() {
  }

  public GetAclCommand(int authorizationPluginType, String aclName, String identifier) {
    this.authorizationPluginType = authorizationPluginType;
    this.aclName = aclName;
    this.identifier = identifier;
  }

  /**
   * Uses plugin type 0.
   */
  public GetAclCommand(String aclName, String identifier) {
    this.aclName = aclName;
    this.identifier = identifier;
    this.authorizationPluginType = 0;
  }

  public void gotReply(Object userObject) {
  }

  protected void readContents(ObjectInputStream in) throws IOException, ClassNotFoundException {
    final int version = in.readInt();
    authorizationPluginType = in.readInt();
    boolean an = in.readBoolean();
    boolean i = in.readBoolean();
    // This local shadows the field, which is why the assignment below uses this.aclEntries.
    boolean aclEntries = in.readBoolean();
    boolean e = in.readBoolean();
    aclName = an ? in.readUTF() : null;
    identifier = i ? in.readUTF() : null;
    this.aclEntries = aclEntries ? (Vector) in.readObject() : null;
    exception = e ? (PTException)in.readObject() : null;
  }

  protected void writeContents(ObjectOutputStream out) throws IOException {
    final int version = 1;
    out.writeInt(version);
    out.writeInt(authorizationPluginType);
    out.writeBoolean(aclName != null);
    out.writeBoolean(identifier != null);
    out.writeBoolean(aclEntries != null);
    out.writeBoolean(exception != null);
    // Example: with only aclName set, the stream is version, type, true, false, false, false, and
    // then just the aclName string.
    if(aclName != null) out.writeUTF(aclName);
    if(identifier != null) out.writeUTF(identifier);
    if(aclEntries != null) out.writeObject(aclEntries);
    if(exception != null) out.writeObject(exception);
  }
}
