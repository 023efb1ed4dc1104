package dk.melnovex.peer2peer;

public interface PeerListener {
	   /**
     * Is called for various reasons. A Throwable is normally passed as
     * a reason/exception type that happened that made a shutdown happen
     *
     * @param peer
     * @param t
     */
    public abstract void peerConnectionGone(Peer peer, Throwable t);
    public abstract void errorOccured(Peer peer, ICommsCommand cmd, Throwable t);
    public abstract void requestReceived(Peer peer, ICommsCommand cmd);
    public abstract void responseReceived(Peer peer, ICommsCommand cmd);
    /**
     * called when the peer connection performs a successfull login
     * 
     * @param peer
     */
    public abstract void loginOccured(Peer peer);
}
