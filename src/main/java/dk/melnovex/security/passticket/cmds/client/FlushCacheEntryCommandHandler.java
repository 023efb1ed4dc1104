/*
 * Handles a FlushCacheEntryCommand by passing its session id and reason to the IPTManager supplied
 * as userObject.
 */
package dk.melnovex.security.passticket.cmds.client;

import dk.melnovex.peer2peer.AbstractCommandHandler;
import dk.melnovex.peer2peer.ICommsCommand;
import dk.melnovex.security.passticket.IPTManager;

public class FlushCacheEntryCommandHandler extends AbstractCommandHandler {
  public FlushCacheEntryCommandHandler() {
    super();
  }

  /**
   * Both casts throw ClassCastException for any other command or user object. The method returns
   * true whenever removeCacheEntry returns.
   */
  public boolean execute(ICommsCommand cmd, Object userObject) {
    IPTManager pts = (IPTManager)userObject;
    pts.removeCacheEntry(((FlushCacheEntryCommand)cmd).sessionID, ((FlushCacheEntryCommand)cmd).reason);
    return true;
  }
}
