/*
 * Tells a peer to drop the cache entry for a session, tagged with one of the REASON codes. The
 * stream holds a version, the session id and the reason. The timeout is not part of it.
 */
package dk.melnovex.security.passticket.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;
import dk.melnovex.peer2peer.Peer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FlushCacheEntryCommand extends AbstractCommand {
  /**
   * Reason codes travel as a plain int, and readContents accepts any value, not only these.
   */
  public static final int REASON_UNKNOWN = 0;
  public static final int REASON_LOGOFF = 1;
  public static final int REASON_LOGON = 2;
  public static final int REASON_CHANGEPSW = 3;
  public static final int REASON_SESSIONREMOVED = 4;
  public static final int REASON_SESSIONTIMEDOUT = 5;
  public static final int REASON_SESSIONCREATED = 6;
  public static final int REASON_RESYNCED = 7;
  public static final int REASON_ACCESSED = 8;            // Underlying object has been accessed
  public static final int REASON_STATECHANGED = 9;
  public static final int REASON_DELAYEDLOGOFF = 10;
  public static final int REASON_DELAYEDLOGOFFCANCELLED = 11;

  public String sessionID;
  public int reason;

  /**
   * getTimeout returns this for every peer, because it ignores its peer argument. writeContents
   * does not include it, so it stays with the instance that set it.
   */
  private transient long timeout = 5000;

  public FlushCacheEntryCommand() {
    super();
  }

  public FlushCacheEntryCommand(String sessionID, int reason) {
    this();
    this.sessionID = sessionID;
    this.reason = reason;
  }

  protected void readContents(ObjectInputStream in) throws IOException, ClassNotFoundException {
    int version = in.readInt();
    sessionID = in.readUTF();
    reason = in.readInt();
  }

  protected void writeContents(ObjectOutputStream out) throws IOException {
    final int version = 1;
    out.writeInt(version);
    // sessionID must be non-null for writeUTF.
    out.writeUTF(sessionID);
    out.writeInt(reason);
  }

  public long getTimeout(Peer peer) {
    return timeout;
  }

  public void setTimeout(long timeout) {
    this.timeout = timeout;
  }
}
