/*
 * Connects a managed service to a configuration server, fetches its own configuration and the
 * system configuration, and passes server commands (start, stop, restart, shutdown, statistics
 * resets, configuration updates) on to the owning IManagedService. A connector thread runs run():
 * it picks a server from the configured list or by broadcast discovery, connects, waits for the
 * remote name, and then pulls configuration; on any failure it closes, pauses and retries. A
 * daemon statistics thread, started by the constructor, snapshots the owner's statistics about
 * every 30 seconds into a bounded pending queue and sends the queue whenever a peer is connected.
 * The owner's ServiceState and the connectedMonitor lock tie together the connector,
 * waitForConnection and shutdown, and a disconnect reported by the peer listener starts a new
 * reconnect.
 */
package dk.melnovex.managed.service.client;

import dk.melnovex.log.Logger;
import dk.melnovex.peer2peer.ICommsCommand;
import dk.melnovex.peer2peer.Peer;
import dk.melnovex.peer2peer.PeerListener;
import dk.melnovex.security.confstat.cmds.client.ConfigCommand;
import dk.melnovex.security.confstat.cmds.client.RemoteServiceInfo;
import dk.melnovex.security.confstat.cmds.client.ServiceState;
import dk.melnovex.security.confstat.cmds.client.StatisticsDetailsCommand;
import dk.melnovex.security.exception.ConfigServerException;
import dk.melnovex.security.exception.ConfigurationException;
import dk.melnovex.security.exception.ConfigurationNotFoundException;
import dk.melnovex.security.exception.InvalidNameException;
import dk.melnovex.security.utils.Listed;
import dk.melnovex.statistics.StatisticsDetailsData;
import dk.melnovex.statistics.StatisticsSummaryData;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * The class is its own connector body: each reconnect wraps this object in a new Thread, and run()
 * keeps retrying only while that thread is the current connectionThread.
 */
public class ConfigClient implements Runnable
{
	/**
	 * Logger category used for every log call in this class, including the inner classes.
	 */
	private static String loggerName = "CFGCLIENT";
	/**
	 * Supplies the name, state and statistics used throughout. It also receives every forwarded
	 * command. The constructor calls owner.getState() and owner.getStatistics() without a null
	 * check, so a non-null owner is required there even though later methods test for null.
	 */
	private IManagedService owner = null;
	/**
	 * Server list built in the constructor; run() falls back to broadcast discovery only when this
	 * is null.
	 */
	private Listed configServers = null;
	/**
	 * Identity of the current connector thread. run() loops only while its own thread equals this
	 * field, so replacing it (reconnectNoWait) or clearing it (shutdown) makes an older connector
	 * stop at its next loop check.
	 */
	private Thread connectionThread = null;
	/**
	 * Pause in milliseconds between failed connect attempts. run() splits it into ten sleeps of
	 * 1000 ms so shutdown or replacement is noticed within about a second.
	 */
	private int retriesWait = 10000;

	private ServiceState state;

	/**
	 * Lock and wait object only: waitForConnection waits on it, while connected(), run() and
	 * shutdown() call notifyAll, and reconnectNoWait holds it while starting a connector.
	 */
	private byte[] connectedMonitor = new byte[0];

	/**
	 * Server string of the latest connect attempt, set to "none" by close(); returned by
	 * getConnection().
	 */
	private String connection;
	/**
	 * Pending StatisticsDetailsData snapshots not yet sent. The flusher changes it only while
	 * holding its own lock and caps it at 501 entries.
	 */
	private volatile Vector listOfNotYetFlushedStatistics = new Vector();
	/**
	 * Wall-clock milliseconds of the last successful statistics send; stays -1 until the first one
	 * succeeds.
	 */
	private long statFlushTime = -1;
	/**
	 * Read from the "broadcast.address" property and passed to BroadcastClient.findConfigServer
	 * during discovery.
	 */
	private String broadcastAddress = null;


	/**
	 * Receives events from the current Peer. Only peerConnectionGone changes state or triggers
	 * work; the other callbacks just log.
	 */
	class PeerListenerImpl implements PeerListener
	{
		public void errorOccured(Peer peer, ICommsCommand cmd, Throwable t)
		{
			// A SocketException whose message starts with "socket closed" is treated as an
			// ordinary close and only warned about; anything else is logged as an error with the
			// exception.
			if(t instanceof SocketException && t.getMessage().startsWith("socket closed")){
				Logger.warn(loggerName, "CFGCLIENT20001", getName() + " remote "+peer+" closed connection");
			}else{
				Logger.error(loggerName, "CFGCLIENT10001", "An unexpected non-network error when communicating with the config server, see exception for details", getName() + " an unexpected error occurred", t);
			}
		}

		public void requestReceived(Peer peer, ICommsCommand cmd)
		{
			if(Logger.isDebugEnabled(loggerName)){
				Logger.debug(loggerName, "CFGCLIENT40001",getName() + " - request received: " + peer.toString() + " " + cmd.toString());
			}
		}

		public void responseReceived(Peer peer, ICommsCommand cmd)
		{
			if(Logger.isDebugEnabled(loggerName)){
				Logger.debug(loggerName, "CFGCLIENT40002",getName() + " - response received: " + peer.toString() + " " + cmd.toString());
			}
		}

		/**
		 * Login events need no handling here.
		 */
		public void loginOccured(Peer peer)
		{
		}

		/**
		 * Marks the state disconnected and logs, choosing info for socket or EOF errors and error
		 * for anything else. It then detaches itself and closes the dead peer before reconnecting,
		 * so that peer cannot report further events.
		 */
		public void peerConnectionGone(Peer peer, Throwable t)
		{
			// The "usi.debug.network" system property turns on plain stdout tracing through
			// logInfo.
			if(Boolean.getBoolean("usi.debug.network")){
				logInfo("DISCONNECTED FROM CONFIGSERVER");
			}

			state.setDisconnected();
			if(t instanceof SocketException || t instanceof EOFException){
				if(Logger.isInfoEnabled(loggerName)){
					Logger.info(loggerName, "CFGCLIENT30001", getName() + " - disconnected from configuration server, connection was closed");
				}			
			}else{
				Logger.error(loggerName, "CFGCLIENT10002", "A non-network error cased the configuration server to disconnect, see exception for details", getName() + " - disconnected from configuration server", t);
			}
			peer.removePeerListener(this);
			peer.close();
			// Returns at once during shutdown. Otherwise, because a connector thread has existed
			// before, it sleeps 5 seconds under connectedMonitor on the calling thread before
			// starting a new connector.
			reconnectNoWait();
		}
	}

	/**
	 * Background loop that gathers and sends statistics. It runs on the daemon thread started by
	 * the constructor until shouldStop is set or the thread gets ThreadDeath.
	 */
	class StatisticsFlusher implements Runnable
	{
		/**
		 * Set by pleaseStop() or directly by shutdown(); read once per second by the sleep loop.
		 */
		boolean shouldStop = false;
		public void pleaseStop(){
			shouldStop = true;
		}
		public void run(){
			if(Logger.isDebugEnabled(loggerName)){
				Logger.debug(loggerName, "CFGCLIENT40006",Thread.currentThread().getName() + " was started");
			}		
			try{
				do{
					try{
						try{
							// Thirty one-second sleeps, about 30 seconds per cycle, checking
							// shouldStop each time so a stop is seen within about a second. The
							// thread name is refreshed with the current statistics count on each
							// pass.
							for(int i = 0;(i < 30) && !shouldStop;i++){
								Thread.sleep(1000);
								Thread.currentThread().setName(getName() + " statistics elements: "+owner.getStatistics().getTotalCount());
							}
						}catch(InterruptedException ire){
						}
						// On stop, one last flushStatistics call runs before leaving. That call
						// sends only if a peer is still connected.
						if(shouldStop){
							//flush basket and quit
							if(Logger.isDebugEnabled(loggerName)){
								Logger.debug(loggerName, "CFGCLIENT40007",Thread.currentThread().getName() + " stopping...");
							}	
							flushStatistics();
							break;
						}else{
							Thread.currentThread().setName(getName() + " statistics agent queue size " + listOfNotYetFlushedStatistics.size() + " connected to " + configServerPeer);
							flushStatistics();
						}
					}catch(ThreadDeath td){
						if(Logger.isDebugEnabled(loggerName)){
							Logger.debug(loggerName, "CFGCLIENT40008",Thread.currentThread().getName() + " was killed");
						}						
						break;
					}catch(Throwable t){
						Logger.error(loggerName, "CFGCLIENT10005", "Should never occur, contact support", getName() + "  - unexpected error occurred while flushing statistics. ignoring...", t);
						try{
							Thread.sleep(1000);
						}catch(InterruptedException ire){
						}
					}
				}while(true);
			}finally{
				if(Logger.isDebugEnabled(loggerName)){
					Logger.debug(loggerName, "CFGCLIENT40009",Thread.currentThread().getName() + " was stopped");
				}													
			}
		}
		/**
		 * Does nothing unless a connected peer exists. While connected, it snapshots and resets
		 * the owner's statistics, queues the snapshot, and tries to send the whole queue in one
		 * StatisticsDetailsCommand.
		 */
		private void flushStatistics(){
			StatisticsDetailsData sdd = null;

			if((configServerPeer != null) && configServerPeer.isConnected()){

				//get current statistics and write them to a local pool of statistics collected
				//try to flush these not flushed statistics to the config server
				try{
					// toDetailsDataAndReset clears the owner's counters, so each snapshot covers
					// only the interval since the previous successful collection.
					sdd = owner.getStatistics().toDetailsDataAndReset();
	
					synchronized(listOfNotYetFlushedStatistics){
						// Drops the oldest entry once more than 500 are queued. For example, at
						// 501 entries one is removed and the new one added, so the queue stays at
						// 501.
						if(listOfNotYetFlushedStatistics.size() > 500){
							listOfNotYetFlushedStatistics.remove(0);
							Logger.warn(loggerName, "CFGCLIENT20002",getName() + " - removing pending statistics information, pending queue is full, removing oldest element");
						}
						listOfNotYetFlushedStatistics.addElement(sdd);
					}
				}catch(Throwable t){
					Logger.warn(loggerName, "CFGCLIENT20003",getName() + " - an error occurred while collecting statistics information, continuing...", t);
				}

				// A second check, because close() or shutdown() on another thread can set
				// configServerPeer to null after the connected test above.
				if(configServerPeer != null){
					try{
						if(Logger.isDebugEnabled(loggerName)){
							Logger.debug(loggerName, "CFGCLIENT40004",getName() + " - flushing statistics data to config server " + configServerPeer);
						}
						StatisticsDetailsCommand cmd = new StatisticsDetailsCommand();
						// Cloning, sending and clearing under one lock means the list sent and the
						// list cleared have the same contents. If send throws, removeAllElements
						// is skipped and the entries stay queued for the next cycle.
						synchronized(listOfNotYetFlushedStatistics){
							cmd.listOfStatisticsDetailsDataObjects = (Vector)listOfNotYetFlushedStatistics.clone();
							configServerPeer.send(cmd);
							listOfNotYetFlushedStatistics.removeAllElements();
						}
						if(Logger.isDebugEnabled(loggerName)){
							Logger.debug(loggerName, "CFGCLIENT40005",getName() + " - statistics data send to config server " + configServerPeer);
						}
						// Updated only after a send that did not throw.
						statFlushTime = System.currentTimeMillis();
					}catch(SocketException se){
						Logger.error(loggerName, "CFGCLIENT10003", "Network-related error trying to send statistics information to the configuration server, will retry", getName() + " - an error occurred while sending statistics information, no connection to configuration server, will try again later...", se);
						if(Logger.isInfoEnabled(loggerName)){
							Logger.info(loggerName, "CFGCLIENT30002",getName() + " - pending statistics data elements: " + listOfNotYetFlushedStatistics.size());
						}

					}catch(Throwable t){
						Logger.error(loggerName, "CFGCLIENT10004", "Non network-related error trying to send statistics information to the configuration server, will retry", getName() + " - an unexpected error occurred while sending statistics information, will try again later...", t);
						if(Logger.isInfoEnabled(loggerName)){
							Logger.info(loggerName, "CFGCLIENT30003",getName() + " - pending statistics data elements: " + listOfNotYetFlushedStatistics.size());
						}
					}
				}else{
					Logger.warn(loggerName, "CFGCLIENT20004",getName() + " - trying to flush statistics data to config server but no connection exists");
					if(Logger.isDebugEnabled(loggerName)){
						Logger.debug(loggerName, "CFGCLIENT40003",getName() + " - pending statistics data elements: " + listOfNotYetFlushedStatistics.size());
					}
				}
			}
		}
	}

	private Peer configServerPeer = null;
	private StatisticsFlusher statsFlusher;

	public ConfigClient(IManagedService owner, Properties configServerConnectionProperties)
	{
		this.owner = owner;
		broadcastAddress = configServerConnectionProperties.getProperty("broadcast.address");
		if(configServerConnectionProperties.getProperty("config.servers") != null){
			this.configServers = new Listed(configServerConnectionProperties.getProperty("config.servers"));
		}else{
			String sPort = System.getProperty("portalprotect.config.server.port");
			this.configServers = new Listed("127.0.0.1:" + sPort );
		}
		this.state = owner.getState();
		this.statsFlusher = new StatisticsFlusher();
		// Thread created in the shared framework thread group and marked daemon, so it does not
		// keep the JVM alive.
		Thread statsFlusherThread = new Thread(net.jalrevan.security.framework.concurrent.ThreadGroup.getInstance(), this.statsFlusher);
		statsFlusherThread.setName(getName() + " statistics agent");
		statsFlusherThread.setDaemon(true);
		statsFlusherThread.start();

	}

	/**
	 * Moves the state through disconnecting to disconnected and drops the peer; any error from
	 * closing the peer is swallowed. It does not stop the connector thread or the statistics
	 * thread.
	 */
	public void close()
	{
		state.setDisconnecting();
		this.connection = "none";
		if(Logger.isDebugEnabled(loggerName)){
			 Logger.debug(loggerName, "CFGCLIENT40010",getName() + " - closing connection to config server");
		}
		try{
			if(configServerPeer != null){
				configServerPeer.close();
				configServerPeer = null;
			}
		}catch(Throwable t){
		}
		state.setDisconnected();
	}

	/**
	 * Forwards the properties to the owner. When the name is the owner's own, it also applies
	 * "disableStatistics": only a case-insensitive "true" disables statistics, and a missing value
	 * counts as "false". Name and server errors are logged, not thrown.
	 */
	public void configurationUpdated(String configName, Properties props)
	{
		try{
			if(owner != null){
				if(Logger.isDebugEnabled(loggerName)){
					Logger.debug(loggerName, "CFGCLIENT40011",getName() + " - received configuration updated command for configuration " + configName + ", forwarding command to " + owner);
				}
				owner.configurationUpdated(configName, props);
				if(owner.getName().equals(configName)){
					owner.getStatistics().setStatisticsDisabled(props.getProperty("disableStatistics","false").equalsIgnoreCase("true"));
				}
			}
		}catch(InvalidNameException e){
			Logger.error(loggerName, "CFGCLIENT10006", "Configuration error", getName() + " - error in received configuration name", e);
		}catch(ConfigServerException e){
			Logger.error(loggerName, "CFGCLIENT10007", "Configuration error", getName() + " - error in received configuration", e);
		}
	}
	
	/**
	 * XML variant: forwards only and does not touch the statistics switch.
	 */
	public void configurationUpdated(String configName, String xmlConfig)
	{
		try{
			if(owner != null){
				if(Logger.isDebugEnabled(loggerName)){
					Logger.debug(loggerName, "CFGCLIENT40012",getName() + " - received configuration updated command for configuration " + configName + ", forwarding command to " + owner);
				}
				owner.configurationUpdated(configName, xmlConfig);
			}
		}catch(InvalidNameException e){
			Logger.error(loggerName, "CFGCLIENT10006", "Configuration error", getName() + " - error in received configuration name", e);
		}catch(ConfigServerException e){
			Logger.error(loggerName, "CFGCLIENT10007", "Configuration error", getName() + " - error in received configuration", e);
		}
	}	
	

	/**
	 * Runs on the connector thread via run(). Parses host and port from the server string; port -1
	 * raises a ConfigurationException, which run() logs and retries. During shutdown it returns
	 * without connecting.
	 */
	private void connect(String configServer) throws IOException, ConfigurationException, ConfigServerException, InvalidNameException
	{
		Listed aHost = new Listed(configServer);
		String host = aHost.getHostCurrentServer();
		int port = aHost.getPortCurrentServer();

		if(port == -1){
			throw new ConfigurationException("no config server port was configured, check configuration in file: ptserver.properties");
		}

		if(Logger.isDebugEnabled(loggerName)){
			Logger.debug(loggerName, "CFGCLIENT40013",getName() + " - connecting to " + configServer + "...");
		}
		if(!(state.isShutDown() || state.isShuttingDown())){

			connectionThread.setName("configuration client connector " + this.owner.getName() + "<->" + configServer);
			Socket socket = new Socket(host, port);
			// Detaching the listener from the previous peer keeps that peer's later disconnect
			// event from starting another reconnect.
			if(configServerPeer != null){
				configServerPeer.removePeerListener(peerListener);
			}
			configServerPeer = new Peer(getName(), socket, this, owner.getStatistics());

			state.setConnecting();
			configServerPeer.addPeerListener(peerListener);
			// The Peer runs on its own daemon thread; the remote name set by that thread is what
			// the loop below waits for.
			Thread t = new Thread(net.jalrevan.security.framework.concurrent.ThreadGroup.getInstance(), configServerPeer);
			t.setDaemon(true);
			t.start();

			int i = 0;
			// Polls every 100 ms for up to 300 tries, about 30 seconds. A timeout closes the peer
			// and throws IOException, which run() treats as a failed attempt. If the peer
			// disconnects first, the loop ends and connected() still runs.
			while(configServerPeer.isConnected() && (configServerPeer.getRemoteName() == null)){
				try{
					if(++i > 300){
						configServerPeer.close();
						throw new IOException("timeout while waiting for peer name");
					}
					Thread.sleep(100);
				}catch(InterruptedException ie){}
			}
			t.setName("config client " + configServerPeer);
			connected();
		}
	}

	/**
	 * Order matters: the own configuration is fetched and applied before the owner is started. The
	 * system configuration is fetched after the waiters are notified.
	 */
	private void connected() throws ConfigurationException, InvalidNameException, ConfigServerException
	{
		// Throws ConfigurationNotFoundException when the server replies without properties; run()
		// catches that case separately and retries after a pause.
		Properties remoteConfig = getConfiguration(getName());
		if(Logger.isDebugEnabled(loggerName)){
			Logger.debug(loggerName, "CFGCLIENT40014",getName() + " received configuration " + remoteConfig);
		}
		configurationUpdated(getName(), remoteConfig);
		doStart();
		// This wake-up comes before run() marks the state connected. Waiters recheck the state,
		// keep waiting, and are released by run()'s later notifyAll.
		synchronized(connectedMonitor){
			connectedMonitor.notifyAll();
		}
		String systemConfig = getSystemConfiguration();
		if(systemConfig != null) {
			owner.updateSystemConfiguration(systemConfig);
		}
	}

	public void doDisconnect()
	{
		close();
	}

	public void doResetStatisticsDetails()
	{
		if(owner != null){
			if(Logger.isDebugEnabled(loggerName)){
				Logger.debug(loggerName, "CFGCLIENT40015",getName() + " - received reset statistics command, forwarding command to " + owner);
			}
			owner.doResetStatisticsDetails();
		}
	}

	public void doResetStatisticsSummary()
	{
		if(owner != null){
			if(Logger.isDebugEnabled(loggerName)){
				Logger.debug(loggerName, "CFGCLIENT40016",getName() + " - received reset statistics command, forwarding command to " + owner);
			}
			owner.doResetStatisticsSummary();
		}
	}

	public void doRestart()
	{
		if(owner != null){
			if(Logger.isDebugEnabled(loggerName)){
				Logger.debug(loggerName, "CFGCLIENT40017",getName() + " - received start command, forwarding command to " + owner);
			}
			owner.doRestart();
		}
	}

	/**
	 * Shuts this client down first, including state and peer, then forwards the shutdown to the
	 * owner.
	 */
	public void doShutdown()
	{
		shutdown();
		if(owner != null){
			if(Logger.isDebugEnabled(loggerName)){
				Logger.debug(loggerName, "CFGCLIENT40018",getName() + " - received start command, forwarding command to " + owner);
			}
			owner.doShutdown();
		}
	}

	public void doStart()
	{
		if(owner != null){
			if(Logger.isDebugEnabled(loggerName)){
				Logger.debug(loggerName, "CFGCLIENT40019",getName() + " - received start command, forwarding command to " + owner);
			}
			owner.doStart();
		}
	}

	public void doStop()
	{
		if(owner != null){
			if(Logger.isDebugEnabled(loggerName)){
				Logger.debug(loggerName, "CFGCLIENT40020",getName() + " - received stop command, forwarding command to " + owner);
			}
			owner.doStop();
		}
	}

	/**
	 * A null name raises InvalidNameException, and a missing peer gives null. Otherwise it blocks
	 * in sendAndWait for the reply. A reply without properties raises
	 * ConfigurationNotFoundException. An IOException is logged to stderr and the Logger and then
	 * wrapped in ConfigurationException; run() inspects getCausing() on that wrapper to choose its
	 * log message.
	 */
	public Properties getConfiguration(String configName) throws InvalidNameException, ConfigurationException
	{
		Properties retProps = null;

		try{
			if(configName == null){
				throw new InvalidNameException("configName == null ");
			}else{//Send configuration detail request
				if(getPeer() == null){
					return null;
				}
				ConfigCommand cmd = (ConfigCommand)getPeer().sendAndWait(new ConfigCommand(configName, null));
				if(cmd.getProperties() != null){
					retProps = cmd.getProperties();
				}else{
					throw new ConfigurationNotFoundException("configuration server " + getPeer().getRemoteName() + "  did not send any configuration for, configuration for " + configName + " did problably not exist");
				}
			}
		}catch(IOException e){
			logError("unexpected error occurred, " + getName() + " - could not get " + configName + " configuration", e);
			Logger.error(loggerName, "CFGCLIENT10012",  "Problem reading configuration from configserver, probably network error", getName()+" - unexpected error occurred",  e);
			throw new ConfigurationException(e);
		}
		return retProps;
	}

	/**
	 * Sends a separate ConfigCommand with the owner's name and reads only the system configuration
	 * from the reply. A missing field and IO errors are handled the same way as in
	 * getConfiguration.
	 */
	private String getSystemConfiguration() throws ConfigurationException
	{
		String retProps = null;

		try{
			if(getPeer() == null){
				return null;
			}
			ConfigCommand cmd = (ConfigCommand)getPeer().sendAndWait(new ConfigCommand(getName(), null));
			if(cmd.getSystemConfiguration() != null){
				retProps = cmd.getSystemConfiguration();
			}else{
				throw new ConfigurationNotFoundException("configuration server " + getPeer().getRemoteName() + "  did not send system configuration");
			}
		}catch(IOException e){
			logError("unexpected error occurred, " + getName() + " - could not get system configuration", e);
			Logger.error(loggerName, "CFGCLIENT10012",  "Problem reading configuration from configserver, probably network error", getName()+" - unexpected error occurred",  e);
			throw new ConfigurationException(e);
		}
		return retProps;
	}

	public String toString()
	{
		return getName();
	}

	public String getConnection()
	{
		return this.connection;
	}

	/**
	 * The owner's name is used in every log message, thread name and configuration request.
	 */
	public String getName(){
		if(owner != null){
			return owner.getName();
		}else{
			return toString();
		}
	}

	public IManagedService getOwner()
	{
		return owner;
	}

	public Peer getPeer()
	{
		return configServerPeer;
	}

	/**
	 * Casts the owner to ManagedService, so an owner of another IManagedService type fails here
	 * with ClassCastException.
	 */
	public RemoteServiceInfo getServiceInfo()
	{
		if(owner != null){
			return ((ManagedService)owner).getServiceInfo();
		}
		return null;
	}

	public RemoteServiceInfo getServiceInfoDetails(String action)
	{
		if(owner != null){
			return owner.getServiceInfoDetails(action);
		}
		return null;
	}

	public RemoteServiceInfo getServiceInfoDetails()
	{
		if(owner != null){
			return owner.getServiceInfoDetails();
		}
		return null;
	}

	/**
	 * Each call records the current queue length in the "statistics send queue length" timer. The
	 * live vector is returned, so changes made by callers affect what the flusher sends; the
	 * flusher synchronizes on this same vector.
	 */
	public Vector getStatisticsQueue()
	{
		//log the statistics queue size
		owner.getStatistics().getTimer("statistics send queue length").add(this.listOfNotYetFlushedStatistics.size());
		return listOfNotYetFlushedStatistics;
	}

	/**
	 * Returns -1 until a statistics send has succeeded.
	 */
	public long getStatisticsQueueFlushTime()
	{
		return statFlushTime;
	}


	public StatisticsSummaryData getStatisticsSummaryData()
	{
		if(owner!=null) {
			return owner.getStatistics().toSummaryData();
		}
		return null;
	}

	/**
	 * Starts connecting and blocks until connected or shutting down; initNoWait starts connecting
	 * without blocking.
	 */
	protected void init()
	{
		reconnect();
	}

	protected void initNoWait()
	{
		reconnectNoWait();
	}

	private void reconnect()
	{
		reconnectNoWait();
		waitForConnection();
	}

	/**
	 * Skipped entirely once shutdown has begun. Starting a connector also adds 1 to the
	 * "Reconnects to configuration server" timer.
	 */
	private void reconnectNoWait(){
		if(state.isShutDown() || state.isShuttingDown()){
			return;
		}
		
		if(Boolean.getBoolean("usi.debug.network")){
			logInfo("RECONNECTING TO CONFIGSERVER");
		}
		synchronized(connectedMonitor){
			//wait for the present connection thread (if present) to close, maybe 2 connecting threads can exitst at the same time, but it is better than none at all.
			if(connectionThread != null){
				try{
					if(Boolean.getBoolean("usi.debug.network")){
						logInfo("WAITING TO RECONNECT...");
					}
					// This 5-second sleep holds connectedMonitor, so waitForConnection and the
					// notify in connected() or run() block until it ends.
					Thread.sleep(5000);
				}catch(InterruptedException ie){
				}
			}
			if(Boolean.getBoolean("usi.debug.network")){
				logInfo("STARTING RECONNECTION");
			}
			// Assigning the new thread here is what makes any older connector leave its loop at
			// its next check.
			connectionThread = new Thread(net.jalrevan.security.framework.concurrent.ThreadGroup.getInstance(), this);
			connectionThread.setDaemon(true);
			connectionThread.setName(getName() + " config client connector ");
			connectionThread.start();
			owner.getStatistics().getTimer("Reconnects to configuration server").add(1);
		}
		if(Boolean.getBoolean("usi.debug.network")){
			logInfo("RECONNECTION WAS STARTED");
		}
	}

	/**
	 * Each pass picks a server, connects and fetches configuration. Success marks the state
	 * connected, notifies waiters and returns. Every failure closes, counts a retry and pauses
	 * about retriesWait ms, cutting the pause short on shutdown or when another connector takes
	 * over.
	 */
	public void run(){
		try{
			if(Logger.isDebugEnabled(loggerName)){
				Logger.debug(loggerName, "CFGCLIENT40021",getName() + " - configuration connection thread started");
			}
			state.setConnecting();	
			String aServer = null;
			int retries = 0;
			Thread thisThread = Thread.currentThread();
			while(thisThread == connectionThread){
				if(Boolean.getBoolean("usi.debug.network")){
					logInfo("RECONNECTING TO CONFIGSERVER...");
				}				
				try{

					// === get next configserver from list or broadcast
					if(this.configServers==null) {
						String list = null;
						// Discovery repeats findConfigServer until it returns a list, then picks a
						// random entry from it.
						do {
							list = BroadcastClient.findConfigServer(getName(),this.broadcastAddress);
						} while(list==null);
						aServer  = (new Listed(list)).getRandom();
					} else {
						aServer = configServers.getNext();
					}
					
					// === connect to configserver
					this.connection = aServer;
					connect(aServer);

					// === connected
					synchronized(connectedMonitor){
						state.setConnected();
						connectedMonitor.notifyAll();
					}
					Logger.info(loggerName, "CFGCLIENT00050", getName()+" connected to config server "+configServerPeer);
						retries = 0;
						if(Boolean.getBoolean("usi.debug.network")){
							logInfo("CONNECTED TO CONFIGSERVER");
						}
					return;
				}catch(ConfigurationNotFoundException cnfe){
					Logger.error(loggerName, "CFGCLIENT00015", "configuration not found, check client name and configuration", getName() + " - connected to " + aServer + " but could not get configuration", cnfe);
					close();
					retries++;
					try{
						long sleep = retriesWait / 10;
						for(int i = 0;(i < 10) && !state.isShuttingDown() && !state.isShutDown() && thisThread == connectionThread;i++){
							Thread.sleep(sleep);
						}
					}catch(InterruptedException ire){
					}
				}catch(ConfigurationException ce){
					retries++;
					close();
					// A SocketException cause points to the server rejecting this client; another
					// IOException cause points to the server not responding.
					if(ce.getCausing() != null && ce.getCausing() instanceof java.net.SocketException){
						Logger.error(loggerName, "CFGCLIENT10013", "Network related error, or most likely a configuration error", getName() + " - config server disconnected, " + getName() + " is probably not on config servers positive list. Check " + aServer + " configuration, property: remote.server");
					}else if(ce.getCausing() != null && ce.getCausing() instanceof java.io.IOException){
						Logger.error(loggerName, "CFGCLIENT10014","Configserver probably down", getName() + " - config server not responding, " + aServer + " is probably not running. Check state.");
					}else{
						Logger.error(loggerName, "CFGCLIENT10015","Unable to read configuration, unknown reason", getName()+" - connected to " + aServer + " but could not get configuration",ce);
					}
					try{
						long sleep = retriesWait / 10;
						for(int i = 0;(i < 10) && !state.isShuttingDown() && !state.isShutDown() && thisThread == connectionThread;i++){
							Thread.sleep(sleep);
						}
					}catch(InterruptedException ire){
					}
				}catch(Throwable t){
					retries++;
					close();
					// An UnrecoverableConditionException ends this connector for good with no
					// retry.
					if(t instanceof UnrecoverableConditionException){
						Logger.error(loggerName, "CFGCLIENT00018", "Unrecoverable condition encountered while starting ManagedService - quitting", "Urecoverable error",t);
						return;
					}
					if(t instanceof java.net.ConnectException){
						// Only every third failure is logged. For example, retries 1 and 2 are
						// silent and retry 3 logs; the count includes failures of every kind on
						// this thread.
						if(retries % 3 == 0){
							Logger.error(loggerName, "CFGCLIENT00016","Configserver probably not running", getName() + " - connection to " + aServer + " failed after retrying " + retries + " times");
						}
					}else{
						if(retries % 3 == 0){
							Logger.error(loggerName, "CFGCLIENT00017","Configserver probably not running, or network error occured", getName() + " - connection to " + aServer + " failed after retrying " + retries + " times",t);
						}
					}
					try{
						long sleep = retriesWait / 10;
						for(int i = 0;(i < 10) && !state.isShuttingDown() && !state.isShutDown() && thisThread == connectionThread;i++){
							Thread.sleep(sleep);
						}
					}catch(InterruptedException ire){
					}
				}
			}
		}finally{
			if(Logger.isDebugEnabled(loggerName)){
				Logger.debug(loggerName, "CFGCLIENT40022",getName() + " - configuration connection thread stopped");
			}
			if(Boolean.getBoolean("usi.debug.network")){
				logInfo("RECONNECTING TO CONFIGSERVER WAS STOPPED");
			}			
		}
	}

	/**
	 * The state is marked shutting down first so connect, reconnectNoWait and waiters back off.
	 * Clearing connectionThread ends any running connector at its next check, and the notify
	 * releases threads blocked in waitForConnection. The flusher sees shouldStop within about a
	 * second.
	 */
	public void shutdown()
	{
		state.setShuttingDown();
		connectionThread = null;
		synchronized(connectedMonitor){
			connectedMonitor.notifyAll();
		}
		close();
		if(configServerPeer != null){
			configServerPeer.close();
			configServerPeer.removePeerListener(peerListener);
			configServerPeer = null;
		}
		statsFlusher.shouldStop = true;
		state.setShutDown();
	}

	/**
	 * Returns at once if already connected or shutting down; otherwise blocks until the state is
	 * connected or shutting down, or until interrupted.
	 */
	private void waitForConnection()
	{
		if(state.isShuttingDown() || state.isShutDown()|| state.isConnected()){
			return;
		}
		try{
			if(Logger.isDebugEnabled(loggerName)){
				Logger.debug(loggerName, "CFGCLIENT40023",getName() + " - waiting for a connection to configuration server...");
			}
			synchronized(connectedMonitor){
				// The state is rechecked after every wake-up, because notifyAll also comes from
				// connected() before the state is set connected.
				while(!(state.isShuttingDown() || state.isShutDown()|| state.isConnected())){
					connectedMonitor.wait();
				}
			}
			if(Logger.isDebugEnabled(loggerName)){
				Logger.debug(loggerName, "CFGCLIENT40024",getName() + " - (re)established a connection to a configuration server");
			}
		}catch(InterruptedException ie){
		}
	}

	/**
	 * Single listener instance, added to each new peer and removed from old ones, so add and
	 * remove always match.
	 */
	private PeerListener peerListener = new PeerListenerImpl();

	/**
	 * Writes a timestamped line to stdout; used for the "usi.debug.network" trace.
	 */
	public void logInfo(String string){
		System.out.println(DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())) + " <info> " + getName() + " - " + string);
	}
	
	/**
	 * Writes a timestamped line to stderr and prints the stack trace of t.
	 */
	public void logError(String string, Throwable t){
		System.err.println(DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())) + " <error> " + getName() + " - " + string);
		t.printStackTrace();
	}
	
	
	
	/**
	 * Thread local for keeping track if an update from master is the case.
	 */
	public static final ThreadLocal<Boolean> IS_UPDATE_FROM_MASTER = new ThreadLocal<Boolean>() {
		// Threads that never call initiateUpdateFromMaster read false.
		@Override protected Boolean initialValue() {
			return false;
		}
	};
	
	/**
	 * Marks whether the current thread is handling an update from master.
	 */
	public static void initiateUpdateFromMaster(final boolean isUpdateFromMaster) {
		// The flag stays on the calling thread until it is set again, so a thread reused for other
		// work still reads the last value set.
		IS_UPDATE_FROM_MASTER.set(isUpdateFromMaster);
	}

}
