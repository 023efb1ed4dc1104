/*
 * Looks up a group by name and identifier under an authorization plugin type, with the group
 * entries Vector or a PTException as the reply. The four presence flags are written as a block
 * after the plugin type, and only the values that are present follow, in the same order.
 */
package dk.melnovex.security.passticket.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;
import dk.melnovex.security.passticket.PTException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class GetGroupCommand extends AbstractCommand {
  public int authorizationPluginType;
  public String groupName;
  public String identifier;
  public Vector groupEntries;
  public PTException exception;

  public GetGroupCommand() {
  }

  public GetGroupCommand(int authorizationPluginType, String groupName, String identifier) {
    this.authorizationPluginType = authorizationPluginType;
    this.groupName = groupName;
    this.identifier = identifier;
  }

  /**
   * Uses plugin type 0.
   */
  public GetGroupCommand(String groupName, String identifier) {
    this.groupName = groupName;
    this.identifier = identifier;
    this.authorizationPluginType = 0;
  }

  public void gotReply(Object userObject) {
  }

  protected void readContents(ObjectInputStream in) throws IOException, ClassNotFoundException {
    final int version = in.readInt();
    authorizationPluginType = in.readInt();
    boolean gn = in.readBoolean();
    boolean i = in.readBoolean();
    // This local shadows the field, which is why the assignment below uses this.groupEntries.
    boolean groupEntries = in.readBoolean();
    boolean e = in.readBoolean();
    groupName = gn ? in.readUTF() : null;
    identifier = i ? in.readUTF() : null;
    this.groupEntries = groupEntries ? (Vector) in.readObject() : null;
    exception = e ? (PTException)in.readObject() : null;
  }

  protected void writeContents(ObjectOutputStream out) throws IOException {
    final int version = 1;
    out.writeInt(version);
    out.writeInt(authorizationPluginType);
    out.writeBoolean(groupName != null);
    out.writeBoolean(identifier != null);
    out.writeBoolean(groupEntries != null);
    out.writeBoolean(exception != null);
    // Example: with groupName and identifier set and no reply yet, the stream is version, type,
    // true, true, false, false, and then the two strings.
    if(groupName != null) out.writeUTF(groupName);
    if(identifier != null) out.writeUTF(identifier);
    if(groupEntries != null) out.writeObject(groupEntries);
    if(exception != null) out.writeObject(exception);
  }
}
