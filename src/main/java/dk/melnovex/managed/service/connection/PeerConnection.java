package dk.melnovex.managed.service.connection;

import dk.melnovex.log.Logger;
import dk.melnovex.peer2peer.ICommsCommand;
import dk.melnovex.peer2peer.Peer;
import dk.melnovex.peer2peer.PeerListener;
import dk.melnovex.peer2peer.PingCommand;
import dk.melnovex.security.exception.ConfigurationException;
import dk.melnovex.security.utils.UrlParser;
import dk.melnovex.statistics.Statistics;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

import net.jalrevan.security.framework.circuitbreaker.CircuitBreakerGroup;
import net.jalrevan.security.framework.concurrent.Semaphore;

/**
 *    Composites circuitbeaker- &amp; statistics handling into multiplexor connection specific to peer-2-peer connections.
 *    Implements monitored &amp; reconnected behaviour for peer-2-peer connections.
*/

public class PeerConnection extends DefaultConnection implements Runnable{

	/**
	 * Shared tag for every log call made by this class.
	 */
	private final static String loggerName="PEER";	
	private String host;
	private IPeerConnectionListener peerConnectionListener=null;
	
	
	
	public void setPeerConnectionListener(IPeerConnectionListener peerConnectionListener) {
		this.peerConnectionListener = peerConnectionListener;
	}

	private int port;
	private PeerListener peerListener=new PeerListenerImpl();
	/**
	 * if the peer connectnion is up it has a cached connection to the remote domtain
	 */
	private volatile Peer connection;

	/**
	 * Only the thread held here keeps looping in run(); each reconnect() replaces it, so older
	 * reconnector threads stop at their next loop check.
	 */
	private volatile Thread reconnector=null;

	class PeerListenerImpl implements PeerListener{
		/**
		 * reconnects the connection if it has gone...
		 */
		public void peerConnectionGone(Peer peer,Throwable th){
			// Removing the listener before closing stops further callbacks from this dead peer;
			// close() then clears the cached connection and notifies disconnect.
			if(Logger.isDebugEnabled(loggerName)) Logger.debug(loggerName, "PEER40012",getName()+" peer has gone, cleaning up...",th);
			peer.removePeerListener(peerListener);
			peer.close();
			close();
			setIsDown(true,"peer connection is DOWN",th);
			reconnect();
		}
		public void requestReceived(Peer peer, ICommsCommand cmd){			
		}

		//ignore these :-) we are client side only
		public void responseReceived(Peer peer, ICommsCommand cmd){}
		public void loginOccured(Peer peer){}
        
        /**
         * Only a SocketException drops and rebuilds the connection; other errors are only logged.
         */
        public void errorOccured(Peer peer,ICommsCommand cmd,Throwable th) {
            Logger.error(loggerName, "PEER10100","Peer network error",getName()+" - an unexpected error occurred with peer:"+peer,th);
            if(th instanceof SocketException) {
                peer.close();
				close();
                reconnect();
            }
        }
        
	}
	/**
	 * Reconnect loop. It ends on a working connection, an existing live connection, stop, or when
	 * a newer reconnector has taken over.
	 */
	public void run(){
		Thread thisThread=Thread.currentThread();
		
		while(isDoRun() && reconnector==thisThread){
            try{
				// While the circuit breaker refuses calls, no socket is opened; it checks again
				// every 5 seconds.
				if(!circuitBreaker.canPerformCall()){
					Thread.sleep(5000);
					continue;
				}
				
				if(Logger.isDebugEnabled(loggerName)) Logger.debug(loggerName, "PEER40013",getName()+" connecting to remote server "+host+":"+port);	
				//peer connection has failed restore it
				if(connection!=null && connection.isConnected()){
					break; //already connected...
				}
			 
				Socket socket=new Socket(host,port);
						
				//reconnected peer
				synchronized(this){
					if(!isDoRun() || (connection!=null && connection.isConnected())){
						socket.close();
						break;
					}
					Peer peer=new Peer(getName(), socket,callback,stats);
					// The listener empties its caches before the peer can serve a call, so nothing
					// fetched over it is thrown away.
					notifyConnected(getName());
					connection=peer;
				}
				// 1000*30 = 30000 ms, a 30 second timeout on the peer.
				connection.setTimeout(1000*30);
				connection.addPeerListener(peerListener);
				// The peer reads on its own daemon thread; the remote login arrives there and sets
				// the remote name.
				Thread t=new Thread(net.jalrevan.security.framework.concurrent.ThreadGroup.getInstance(),connection);
				t.setDaemon(true);
				t.start();
				//wait for peer to login
				int i=0;
				// Waits up to 300 x 100 ms, about 30 seconds, for the remote name. It stops early
				// if close() nulls the connection on another thread.
				while(connection!=null && connection.isConnected() && connection.getRemoteName()==null){						
					i++;
					if(i>300){
						connection.close();
						throw new IOException("timeout while waiting for peer name");
					}
					Thread.sleep(100);	
				}
				// close() from a listener or probe thread may have cleared the connection during
				// the wait.
				synchronized(this){
					if(connection==null) throw new IOException("connection was destroyed");
					t.setName(connection.toString());
					setIsDown(false,"peer connection is UP");
				}
				Logger.info(loggerName, "PEER10103","Peer "+connection+" was up");
						
				//we have a working connection we'll base this on the peer connect state
				//-> peer gone -> peer disconnected -> connection gone to client (callback) -> reconnect....	
				return;	
				
            }catch(IOException th){	
                // After a failed attempt the loop sleeps 5 seconds and retries, unless this thread
                // was replaced or stopped.
                Logger.error(loggerName, "PEER10101","Peer network error",getName()+" cannot connect to remote server "+host+":"+port+", error: "+th);
                setIsDown(true,"Network error, "+this+" cannot connect to remote server "+host+":"+port,th);                
				try{Thread.sleep(5000);}catch(InterruptedException ignored){}
            }catch(Throwable th){
				Logger.error(loggerName, "PEER10102","Peer network error",getName()+" cannot connect to remote server "+host+":"+port+", error: "+th);
				setIsDown(true,"Network error, or remote server is not started, cannot connect to "+this,th);
                try{Thread.sleep(5000);}catch(InterruptedException ignored){}
			}finally{
			// Runs on every exit from the try, including the return and break above.
			if(connection!=null && Logger.isInfoEnabled(loggerName)) Logger.info(loggerName, "PEER30001", getName()+" is connected using peer "+connection);
			}                                 
        }        
    }
	
    /**
     * construct a peer-2-peer multiplexor connection
     * 
     * @param url connect in format tcp//server:port
     * @param stats handling statistist
     * @param callback call back object
     * @param circuitBreakerGroup shared circuit breaker
     * 
     * @throws MalformedURLException on url error
     */
	public PeerConnection(String owner, String url,Statistics stats,Object callback, CircuitBreakerGroup circuitBreakerGroup) throws MalformedURLException{
		// The reconnect below starts a background thread, so the connection is usually not up yet
		// when the constructor returns.
		super(owner,stats,callback, circuitBreakerGroup, url);
		UrlParser up = new UrlParser(url);
		host = up.host;
		port = up.port;		
		reconnect();
	}
	public String getName(){
		// Example: owner "A", host "h", port 4000 give "A.h:4000".
		return owner+"."+host+":"+port;
	}	
	/**
	 * Health check. A ping sets the response time and marks the link up; any failure, including an
	 * unexpected reply type, closes and reconnects.
	 */
	public void probe(){
		try{
			//we could have disconnected during the probe as it runs in a thread
			if(connection==null){
				if(Logger.isDebugEnabled(loggerName)) Logger.debug(loggerName, "PEER40014", getName()+" - no connection is initialized");
				// Only a link that was up is reported down. A link not yet connected is no failed
				// call, so the breaker does not trip before the reconnector's first attempt.
				if(!isDown()) setIsDown(true,"no connection initialized");
				return;
			}
			//do ping pong now and then
		    long pingpong=((PingCommand)connection.sendAndWait(new PingCommand())).getPingTime();
			if(Logger.isDebugEnabled(loggerName)) Logger.debug(loggerName, "PEER40015", getName()+" - ping response "+connection+"(ms)"+pingpong+" over peer "+connection);
			setResponse(pingpong);
			setIsDown(false,"Ping response:"+pingpong+"ms");
			Thread.currentThread().setName(getName()+" ping thread "+connection+" last ping response:"+pingpong+"ms");
		}catch(Throwable th){
			Logger.error(loggerName, "PEER10103","Peer network error",getName()+" unexpected error occurred with the peer connection "+connection+", will close and try to recover...", th);;
			setIsDown(true,"unexpected error occurred with the peer connection "+connection);
	        close();
			reconnect();
		}
	}
	public String toHtml(){
		return toString()+super.toHtml();
	}
	public String toString(){
		if(connection!=null) return connection.toString();
		else return "no connection to "+host+":"+port;
	}
	
	/**
	 * perform reconnect, this method just forwards to reconnectNoWait
	 */
	private void reconnect(){
		reconnectNoWait();
	}
	/**
	 * Starts a new daemon reconnector and returns at once; assigning it makes any older
	 * reconnector exit its loop.
	 */
	private synchronized void reconnectNoWait(){
		reconnector=new Thread(net.jalrevan.security.framework.concurrent.ThreadGroup.getInstance(),this);
		reconnector.setDaemon(true);
		reconnector.setName(getName()+" peer connection reconnector "+host+":"+port);			
		reconnector.start();				
	}

	/**
	 * it's time to close the monitor as we are in an abnormal situation
	 * this is also called by stop
	 */
	public synchronized void close(){
		if(Logger.isDebugEnabled(loggerName)) Logger.debug(loggerName, "PEER40016", getName()+" closing connection "+connection);
		if (connection != null){
            connection.removePeerListener(peerListener);
            connection.close();
			notifyDisconnected(connection.toString());
		}
		connection=null;
	}
	public void finalize(){
		close();
		peerConnectionListener=null;
	}
	public boolean isConnected(){
		return (connection!=null && connection.isConnected());
	}

	public synchronized void stop(){
		super.stop();
		close();
	}
	public synchronized void start(){
		super.start();
		// Reconnects only if a host was parsed and no connection is cached.
		if(host!=null && connection==null)
			reconnect();	
	}
	
	/**
	 * Static, so the limit of 4 concurrent commands is shared by all PeerConnection instances.
	 */
	private static Semaphore semaphore=null;
	static{
		//there can be max 4 commands on this connection at the same time
		semaphore=new Semaphore("PeerConnection",4);
	}
	public void send(ICommsCommand cmd) throws IOException{
		try{
			semaphore.acquireUninterruptibly();
			connection.send(cmd);
		}finally{
			// Released in finally so a failed send does not use up a permit.
			semaphore.release();
		}
	}
	/**
	 * Synchronized, so one instance runs a single sendAndWait at a time, still within the shared
	 * permits.
	 */
	public synchronized ICommsCommand sendAndWait(ICommsCommand cmd) throws IOException{
		try{
			semaphore.acquireUninterruptibly();
			return connection.sendAndWait(cmd);	
		}finally{
			semaphore.release();
		}
	}
	
	public void setConfiguration(Properties props)throws ConfigurationException{
		super.setConfiguration(props);
	}
	
	private void notifyDisconnected(String message){
		if (peerConnectionListener != null){
			peerConnectionListener.disconnected(message);
		}
	}
	
	private void notifyConnected(String message){
		if (peerConnectionListener != null){
			peerConnectionListener.connected(message);
		}
	}
}
