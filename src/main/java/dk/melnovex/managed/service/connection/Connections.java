/*
 * Holds the list of peer connections for one owner and picks one per request. setConfiguration
 * reads the selection algorithm and, when the URL list or the connectionImpl value changes,
 * rebuilds the list with recreate before passing the config and the stored listener to every
 * connection. getConnection takes either the up connection with the lowest score or, for any other
 * algorithm value, the first up connection in a rotation that shifts every five seconds. When none
 * is up it retries for about three seconds. Connections built by recreate share one circuit
 * breaker group.
 */
package dk.melnovex.managed.service.connection;

import dk.melnovex.log.Logger;
import dk.melnovex.managed.service.gui.ListNameValuePairs;
import dk.melnovex.managed.service.gui.ListValues;
import dk.melnovex.security.exception.ConfigurationException;
import dk.melnovex.security.utils.Environment;
import dk.melnovex.security.utils.Listed;
import dk.melnovex.security.utils.RFC822Date;
import dk.melnovex.statistics.Statistics;

import java.util.Properties;
import java.util.Vector;

import net.jalrevan.security.framework.circuitbreaker.CircuitBreakerGroup;

public class Connections extends Vector {

	private static final long serialVersionUID = 231299498239898443L;

	private static final String loggerName = "AGENT";

	public static final String CONFIG_VERBOSE = "verbose";

	public static final String CONFIG_CONNECTION_IMPL = "connectionImpl";

	public static final String CONFIG_CONNECTION_URLS = "connectionUrls";

	public static final String CONFIG_CONNECTION_SELECTION_ALGORITHM = "connectionAlgorithm";

	public static final String CONFIG_CONNECTION_ALGORITHM_ROUNDROBIN = "roundrobin";

	public static final String CONFIG_CONNECTION_ALGORITHM_BESTRESPONSE = "bestresponse";

	public static final String CONFIG_CONNECTION_ALGORITHM_RANDOM = "random";

	/**
	 * Only stored here; the connections receive it on the next setConfiguration.
	 */
	public IPeerConnectionListener listener = null;

	/**
	 * Index last tried by the rotation, kept for debug output.
	 */
	private int lastSelected = 0;

	private long runningSince = System.currentTimeMillis();

	private final CircuitBreakerGroup circuitBreakerGroup;

	public void setPeerConnectionListener(IPeerConnectionListener listener) {
		this.listener = listener;
	}

	/**
	 * Builds without statistics or callback, so connections created later get null for both.
	 */
	public Connections(String owner, String logicalName) {
		this.owner = owner;
		circuitBreakerGroup = new CircuitBreakerGroup(logicalName, null, null);
	}

	public Connections(String owner, Statistics stats, Object callback, String logicalName) {
		this.owner = owner;
		this.stats = stats;
		this.callback = callback;
		circuitBreakerGroup = new CircuitBreakerGroup(logicalName, stats, null);
	}

	public void init() {
		start();
	}

	/**
	 * Calls reset on each connection, which for DefaultConnection clears its response buffer.
	 */
	public synchronized void resetStatistics() {
		for (int i = 0; i < size(); i++) {
			Connection c = (Connection) elementAt(i);
			c.reset();
		}
	}

	public String getStatus() {
		return this.toString();
	}

	public synchronized String getStatusText() {
		ListNameValuePairs nv = new ListNameValuePairs(owner + " connections");
		nv.setProperty("Date", RFC822Date.now());
		nv.setProperty("Running since", RFC822Date.at(runningSince));
		ListValues lv = new ListValues("Connections");

		for (int i = 0; i < size(); i++) {
			Connection c = (Connection) elementAt(i);
			String status = c.toHtml();
			if (status != null) {
				lv.addElement(status);
			}
		}
		return nv.toHtml() + lv.toHtml();
	}

	/**
	 * Holds the monitor across the retries, so start, stop and reconfiguration wait until
	 * selection ends.
	 */
	public synchronized Connection getConnection() throws ConnectException {
		if (size() == 0) {
			throw new ConnectException("no defined connections");
		}
		// Allows at most three attempts, each failure sleeping one second, so a fruitless call
		// takes about three seconds before the last exception propagates.
		long retries = 3L;
		while (true) {
			try {
				if (algorithm.equals(CONFIG_CONNECTION_ALGORITHM_BESTRESPONSE)) {
					// Only connections scoring below 99999 can be chosen, and a tie keeps the
					// earlier one.
					long bestResponse = 99999;
					Connection selected = null;
					for (int i = 0; i < size(); i++) {
						Connection c = (Connection) elementAt(i);
						if (c.isDown() == false && bestResponse > c.connectionScore()) {
							bestResponse = c.connectionScore();
							selected = c;
						}
					}
					if (selected == null) {
						throw new ConnectException("no connections available, status: " + getStatus());
					}
					if (Boolean.getBoolean("usi.debug.peer")) {
						System.out.println("*** using server " + lastSelected + " - " + selected);
					}
					return selected;
				} else {
					// The rotation offset grows by one every five seconds: with three connections
					// and 12 s elapsed, ticks is 2 and the order tried is 2, 0, 1.
					long ticksSinceStartup = (System.currentTimeMillis() - runningSince) / 5000L;
					for (int i = 0; i < size(); i++) {
						lastSelected = (int) (ticksSinceStartup + (long) i) % size();
						Connection c = (Connection) elementAt(lastSelected);
						if (Boolean.getBoolean("usi.debug.peer")) {
							System.out.println("*** trying server " + lastSelected + " - " + c);
						}
						if (c.isDown() == false) {
							if (Boolean.getBoolean("usi.debug.peer")) {
								System.out.println("*** using server " + lastSelected + " - " + c);
							}
							return c;
						}
					}
					throw new ConnectException("no connections available, status: " + getStatus());
				}
			} catch (ConnectException e) {
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e1) {
					// Restores the interrupt flag and gives up at once with the current exception.
					Thread.currentThread().interrupt();
					throw e;
				}
				retries--;
				if (retries <= 0L) {
					throw e;
				}
			}
		}
	}

	public synchronized void stop() {
		for (int i = 0; i < size(); i++) {
			Connection c = (Connection) elementAt(i);
			c.stop();
		}
	}

	public synchronized void start() {
		for (int i = 0; i < size(); i++) {
			Connection c = (Connection) elementAt(i);
			c.start();
		}
	}

	/**
	 * Stops and destroys the old connections before replacing them, then starts the new ones. If
	 * one URL fails, the ones built before it stay in the list and ConfigurationException is
	 * raised.
	 */
	private synchronized void recreate(String listofurls) throws ConfigurationException {
		stop();

		for (int i = 0; i < size(); i++) {
			Connection c = (Connection) elementAt(i);
			c.destroy();
			c.setPeerConnectionListener(null);
		}

		removeAllElements();
		Listed l = new Listed(listofurls, ",");
		Vector v = l.toVector();
		int i = 0;
		while (i < v.size()) {
			String url = (String) v.elementAt(i);
			try {
				// Each URL becomes a PeerConnection bound to the shared circuit breaker group.
				Connection c = new PeerConnection(owner, url, stats, callback, circuitBreakerGroup);
				addElement(c);
			} catch (Throwable t) {
				Logger.error(loggerName, "SERVER10005", "Configuration or classpath error", "Cannot update list of urls", t);
				throw new ConfigurationException("Cannot update list of urls", t);
			} finally {
				i++;
			}
		}
		if (Logger.isDebugEnabled(loggerName)) {
			Logger.debug(loggerName, "SERVER40001", "connection pool: " + this);
		}
		start();
	}

	private String connectionImplClass = null;

	private String connectionUrls = null;

	private String algorithm = null;

	private String owner = null;

	private Statistics stats = null;

	private Object callback = null;

	public void setConfiguration(Properties config) throws ConfigurationException {
		boolean doUpdate = false;
		// Re-read on every call, defaulting to roundrobin; changing it needs no rebuild.
		algorithm = config.getProperty(CONFIG_CONNECTION_SELECTION_ALGORITHM, CONFIG_CONNECTION_ALGORITHM_ROUNDROBIN);

		String oldCconnectionImplClass = connectionImplClass;
		connectionImplClass = config.getProperty(CONFIG_CONNECTION_IMPL, "dk.melnovex.managed.service.connection.PeerConnection");
		// A change here only triggers the rebuild, since recreate always constructs
		// PeerConnection.
		if (connectionImplClass.equals(oldCconnectionImplClass) == false) {
			doUpdate = true;
		}

		String oldConnectionUrls = connectionUrls;
		connectionUrls = Environment.replaceWithMacro(config.getProperty(CONFIG_CONNECTION_URLS));
		if (connectionUrls.equals(oldConnectionUrls) == false) {
			doUpdate = true;
		}

		if (doUpdate) {
			recreate(connectionUrls);
		}
		
		// Runs after any rebuild, so new connections also get the config and listener.
		synchronized (this) {
			for (int i = 0; i < size(); i++) {
				Connection c = (Connection) elementAt(i);
				c.setConfiguration(config);
				c.setPeerConnectionListener(listener);
			}
		}
		
		circuitBreakerGroup.setConfiguration(config);

	}

	/**
	 * Returns true when getConnection finds an up connection, and may block for its retries.
	 */
	public boolean isConnected() {
		try {
			getConnection();
		} catch (ConnectException e) {
			return false;
		}
		return true;
	}
}
