/*
 * Searches for users by wildcard, group, search spec and identifier, limited by maxReturns and an
 * authorization type. The reply is a Vector of entries or a PTException. Each optional string goes
 * through writeString as a presence flag followed directly by its value. readContents reads each
 * one back in place, interleaved with the two int fields.
 */
package dk.melnovex.security.passticket.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;
import dk.melnovex.security.passticket.PTException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class GetAvailableUsersCommand extends AbstractCommand {
  public String wildcard;
  public String groupName;
  public String searchSpec;
  public int maxReturns;
  public String identifier;
  public int authzType;

  public Vector userEntries;
  public PTException exception;

  public GetAvailableUsersCommand() {
  }

  public GetAvailableUsersCommand(String wildcard, String groupName, String searchSpec, int maxReturns, String identifier, int authzType) {
    this.wildcard = wildcard;
    this.groupName = groupName;
    this.searchSpec = searchSpec;
    this.maxReturns = maxReturns;
    this.identifier = identifier;
    this.authzType = authzType;
  }

  public void gotReply(Object userObject) {
  }

  protected void readContents(ObjectInputStream in) throws IOException, ClassNotFoundException {
    int version = in.readInt();
    // Java evaluates the condition before either branch, so each flag is always consumed before
    // the string it guards.
    wildcard = in.readBoolean() ? in.readUTF() : null;
    groupName = in.readBoolean() ? in.readUTF() : null;
    searchSpec = in.readBoolean() ? in.readUTF() : null;
    maxReturns = in.readInt();
    identifier = in.readBoolean() ? in.readUTF() : null;
    authzType = in.readInt();
    userEntries = in.readBoolean() ? (Vector)in.readObject() : null;
    exception = in.readBoolean() ? (PTException)in.readObject() : null;
  }

  protected void writeContents(ObjectOutputStream out) throws IOException {
    final int version = 1;

    out.writeInt(version);
    // This order must match readContents exactly: wildcard, groupName, searchSpec, maxReturns,
    // identifier, authzType, entries, exception.
    writeString(out, wildcard);
    writeString(out, groupName);
    writeString(out, searchSpec);
    out.writeInt(maxReturns);
    writeString(out, identifier);
    out.writeInt(authzType);
    out.writeBoolean(userEntries != null);
    if(userEntries != null) out.writeObject(userEntries);
    out.writeBoolean(exception != null);
    if(exception != null) out.writeObject(exception);
  }

  /**
   * Example: a null str writes only false, while "a" writes true and then the UTF form of "a".
   */
  private void writeString(ObjectOutputStream out, String str) throws IOException {
    out.writeBoolean(str != null);
    if(str != null) out.writeUTF(str);
  }
}
