/*
 * Abstract base for a remotely managed service. It keeps a lifecycle state (stopped, starting,
 * running, stopping, shutting down, shut down), receives its configuration from a config server
 * through a ConfigClient, merges that configuration into log4j, and records runtime statistics.
 * start() launches an agent thread running run(), which marks the service running and loops until
 * doRun is cleared by stop() or shutdown(); the thread then marks it stopped and wakes waiters
 * such as restart(). Configuration pushes arrive through configurationUpdated, which caches this
 * service's own set, forwards it to the shared registry and the subclass hook, then refreshes
 * logging. init(...) must run before configuration is read, because it creates the ConfigClient
 * that getConfiguration(String) queries. When the class is loaded by WarClassLoader, a static
 * daemon thread probes the admin port and tells the static listeners once the server accepts
 * connections.
 */
package dk.melnovex.managed.service.client;

import com.fennotro.security.classloader.WarClassLoader;

import dk.melnovex.log.Logger;
import dk.melnovex.peer2peer.Peer;
import dk.melnovex.security.Version;
import dk.melnovex.security.confstat.cmds.client.RemoteServiceInfo;
import dk.melnovex.security.confstat.cmds.client.ServiceState;
import dk.melnovex.security.exception.ConfigServerException;
import dk.melnovex.security.exception.ConfigServerInternalError;
import dk.melnovex.security.exception.ConfigurationException;
import dk.melnovex.security.exception.ConfigurationNotFoundException;
import dk.melnovex.security.exception.InvalidNameException;
import dk.melnovex.security.utils.ListAllRunningThreads;
import dk.melnovex.security.utils.RFC822Date;
import dk.melnovex.statistics.Statistics;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jalrevan.security.framework.configuration.ConfigurationRegistry;

import org.apache.log4j.PropertyConfigurator;

/**
 * Subclasses supply getStatusText() and configUpdated(String); all lifecycle changes go through
 * the synchronized start, stop, setStarted and setStopped methods, which share this instance's
 * monitor.
 */
public abstract class ManagedService implements Runnable, IManagedService {

	/**
	 * Category used for every log message written by this class and its nested monitors.
	 */
	private static String loggerName = "AGENT";

	protected String name = null;
	/**
	 * Loop flag read by both the agent thread in run() and the statistics monitor; start() sets it
	 * before launching threads, stop() and shutdown() clear it.
	 */
	protected boolean doRun = true;
	/**
	 * Begins stopped because stopped is the only state from which start() launches threads.
	 */
	protected ServiceState state = new ServiceState().setStopped();
	protected int waitTimeout = 10000;
	protected int sendTimeout = 10000;
	protected int retries = 10;
	protected int retriesWait = 10000;
	protected int interval = 10000;
	/**
	 * Set at construction and reset by each start() and stop(); reported by getTimeStamp, getDate
	 * and the "server.timestamp" detail.
	 */
	protected long timestamp = System.currentTimeMillis();
	private Statistics statistics = null;
	/**
	 * When true, init skips creating a ConfigClient, so getConnectedTo gives "none", the
	 * statistics queue is empty, the flush time is -1 and getConfigurationPeer throws.
	 */
	protected boolean standaloneServer = false;
	private ConfigClient configClient = null;

	/**
	 * Name of the configuration entry merged into log4j; replaced from the own configuration's
	 * "logconfigurationname" key on own updates, and updates to a server of this name also trigger
	 * a log refresh.
	 */
	private String logConfigurationName = "logConfiguration";

	private String snmpConfigurationName = "snmpConfiguration";
	/**
	 * Own configuration cache, filled by configurationUpdated on a case-insensitive name match or
	 * lazily by getConfiguration().
	 */
	private Properties ownConfig;
	private ManagedServiceMonitor monitor = null;

	/**
	 * Static, so the last applied merged log4j set is shared by every service in this class
	 * loader; guarded by syncMonitor so an identical result is not reapplied.
	 */
	private static Properties oldLogProperties;
	/**
	 * Zero-length array used only as a lock object for oldLogProperties and log4j reconfiguration.
	 */
	private static final byte[] syncMonitor = new byte[0];

	/**
	 * Holds "config.servers" and "broadcast.address", set by the constructors and handed to the
	 * ConfigClient in init.
	 */
	private Properties configServerConnectProperties = new Properties();
	private static ConfigurationRegistry configurationRegistry = ConfigurationRegistry.getInstance();
	/**
	 * System property naming the port that ServerMonitor probes.
	 */
	private final static String ADMIN_SERVER_PORT_SYSPROP_NAME = "admin.server.port";
	protected static final int SERVER_SOCKET_TIMEOUT = 10000;
	/**
	 * Ten seconds between failed port probes.
	 */
	protected static final int SOCKET_TEST_SLEEP = 1000 * 10;

	/**
	 * Set once by ServerMonitor after a successful connection; ends its polling loop.
	 */
	protected volatile static boolean SERVER_STARTED = false;
	protected volatile boolean REMOTELY_ACCESSIBLE = false;

	/**
	 * Every getStatistics call binds this service's Statistics to the calling thread; being
	 * inheritable, threads started later by that thread see the same object, which
	 * getContainingServiceName reads.
	 */
	public static final InheritableThreadLocal<Statistics> statsThreadLocal = new InheritableThreadLocal<Statistics>();

	public boolean verbose;

	/**
	 * Get the time when this service was started
	 * 
	 * @return the time when this service was started, in standard long format
	 */
	public long getTimeStamp() {
		return timestamp;
	}

	static {
		// Comparing class names rather than Class objects still matches when WarClassLoader itself
		// was loaded by a different loader.
		if (ManagedService.class.getClassLoader().getClass().getName().equals(WarClassLoader.class.getName())) {
			// Daemon, so the probing thread never keeps the JVM alive.
			final Thread serverWatcherThread = new Thread(net.jalrevan.security.framework.concurrent.ThreadGroup.getInstance(), new ServerMonitor());
			serverWatcherThread.setName("Server monitor");
			serverWatcherThread.setDaemon(true);
			serverWatcherThread.start();
		}
	}

	/**
	 * Polls the admin port until a TCP connect succeeds, then announces server start to every
	 * registered listener.
	 */
	private static class ServerMonitor implements Runnable {
		@Override
		public void run() {
			while (!SERVER_STARTED) {
				Socket s = null;
				try {
					// A missing property makes parseInt fail; the exception is caught below, so
					// the loop keeps retrying every ten seconds.
					final int adminServerPort = Integer.parseInt(System.getProperty(ADMIN_SERVER_PORT_SYSPROP_NAME));
					// A successful connect proves the port is listening; the socket is closed at
					// once because nothing is exchanged.
					s = new Socket(InetAddress.getLocalHost(), adminServerPort);
					s.close();
					Logger.info(loggerName, "AGENT30008",
							"Server is now listening on " + adminServerPort + ". Allowing remote connections.");
					// Set before notifying listeners; the loop ends after this pass.
					SERVER_STARTED = true;
					// Tell listeners that the server has started.
					for (ManagedServiceEventListener listener : serviceEventListeners)
						listener.serverStarted();
				}
				catch (Exception e) {
					Logger.debug(loggerName, "AGENT40050", "Exception while checking if server is running", e);
					Logger.info(loggerName, "AGENT30009", "Server not ready for remote connections.");
					try {
						// Sleeps only on the failure path, so success needs no extra delay.
						Thread.sleep(SOCKET_TEST_SLEEP);
					}
					catch (InterruptedException e1) {
						// An interrupt does not end polling; the loop simply tries again.
						Logger.debug(loggerName, "AGENT40052", "Received an interrupt - ignoring", e1);
					}
				}
				finally {
					try {
						// On success the socket was already closed above; closing a closed Socket
						// has no effect.
						if (s != null) {
							s.close();
						}
					}
					catch (IOException e1) {
						Logger.debug(loggerName, "AGENT40051", "Unable to close socket.", e1);
					}
				}
			}
		}
	}

	/**
	 * Periodically records memory and thread statistics while the service runs
	 */
	class ManagedServiceMonitor implements Runnable {
		/**
		 * Roughly every 60 seconds (120 steps of 500 ms) adds memory figures in kilobytes and the
		 * live thread count to the statistics timers, until doRun is cleared.
		 */
		@Override
		public void run() {
			try {
				if (Logger.isDebugEnabled(loggerName)) {
					Logger.debug(loggerName, "AGENT40001", getName() + " - managed service monitor was started");
				}
				while (doRun) {
					try {
						try {
							// sleep about a minute in short steps so a stop is noticed quickly
							for (int i = 0; i < 120 && doRun; i++) {
								Thread.sleep(500);
							}
						}
						catch (final InterruptedException e) {
						}
						// Returns right after the sleep when a stop came in, so no sample is
						// recorded after stopping.
						if (!doRun) {
							return;
						}
						if (Logger.isDebugEnabled(loggerName)) {
							Logger.debug(loggerName, "AGENT40002", getName() + " total memory (kb) " + getTotalMemory());
							Logger.debug(loggerName, "AGENT40003", getName() + " used memory (kb) " + getUsedMemory());
							Logger.debug(loggerName, "AGENT40004", getName() + " free memory (kb) " + getFreeMemory());
						}
						// getStatistics here also binds the Statistics to this monitor thread.
						getStatistics().getTimer("free memory (kb)").add(getFreeMemory());
						getStatistics().getTimer("total memory (kb)").add(getTotalMemory());
						getStatistics().getTimer("used memory (kb)").add(getUsedMemory());
						getStatistics().getTimer("threads").add(ListAllRunningThreads.getThreadCount());
					}
					catch (final ThreadDeath td) {
						// ThreadDeath ends the monitor; any other Throwable is logged and, after a
						// one-second pause, sampling continues.
						return;
					}
					catch (final Throwable t) {
						Logger.error(loggerName, "AGENT10002", "Unknown error, contact support",
								getName() + " - unexpected error occurred. exception was ignored...", t);
						try {
							Thread.sleep(1000);
						}
						catch (final InterruptedException e) {
						}
					}
				}
			}
			finally {
				// Logged however the loop ends, including ThreadDeath.
				if (Logger.isDebugEnabled(loggerName)) {
					Logger.debug(loggerName, "AGENT40005", getName() + " - managed service monitor was stopped");
				}
			}
		}
	}

	/**
	 * Static and copy-on-write, so ServerMonitor can iterate while other threads register
	 * listeners without a ConcurrentModificationException.
	 */
	private static final List<ManagedServiceEventListener> serviceEventListeners = new CopyOnWriteArrayList<ManagedServiceEventListener>();

	/**
	 * A listener added after SERVER_STARTED is set never receives serverStarted from this class.
	 */
	public static void addManagedServiceEventListener(final ManagedServiceEventListener listener) {
		serviceEventListeners.add(listener);
	}

	/**
	 * A null name is rejected. The "portalprotect.broadcast.address" system property seeds the
	 * broadcast address, and getStatistics creates the Statistics eagerly and binds it to the
	 * constructing thread.
	 */
	public ManagedService(final String name) throws InvalidNameException {
		if (name == null) {
			throw new InvalidNameException("name==null");
		}
		this.name = name;
		final String broadcastAddress = System.getProperty("portalprotect.broadcast.address");
		if (broadcastAddress != null) {
			configServerConnectProperties.put("broadcast.address", broadcastAddress);
		}
		getStatistics();
	}

	public ManagedService(final String name, final String serversList) throws InvalidNameException {
		this(name, serversList, null);
	}

	/**
	 * Explicit arguments override what this(name) set; the "portalprotect.config.servers" system
	 * property is used only when both arguments are null.
	 */
	public ManagedService(final String name, final String serversList, final String broadcastAddress) throws InvalidNameException {
		this(name);
		if (serversList != null) {
			configServerConnectProperties.put("config.servers", serversList);
		}
		if (broadcastAddress != null) {
			configServerConnectProperties.put("broadcast.address", broadcastAddress);
		}
		if ((broadcastAddress == null) && (serversList == null) && (System.getProperty("portalprotect.config.servers") != null)) {
			configServerConnectProperties.put("config.servers", System.getProperty("portalprotect.config.servers", "127.0.0.1"));
		}
	}

	/**
	 * Callback from the config server when the configuration for this service
	 * changed
	 * 
	 * @param serverName
	 * @throws ConfigurationException
	 */
	public abstract void configUpdated(String serverName) throws ConfigurationException;

	@Override
	public void configurationUpdated(final String serverName, final Properties props) throws InvalidNameException, ConfigurationException {
		if (Logger.isDebugEnabled(loggerName)) {
			Logger.debug(loggerName, "AGENT40006", getName() + " - configuration updated for server " + serverName + " config=" + props);
		}
		if (props == null) {
			throw new ConfigurationException("configuration == null");
		} else if (serverName == null) {
			throw new InvalidNameException("name == null");
		}
		synchronized (this) {
			if (getName().equalsIgnoreCase(serverName)) {
				if (Logger.isDebugEnabled(loggerName)) {
					Logger.debug(loggerName, "AGENT40007", getName() + " - caching config=" + props);
				}
				ownConfig = props;
			}
		}

		if (serverName != null) {
			configurationRegistry.configUpdated(serverName, props);

			configUpdated(serverName);
		}

		// update log config for myself
		if (!Boolean.parseBoolean(getConfiguration().getProperty("dynamic.logconfig.enabled", "true"))) {
			// Stops here when "dynamic.logconfig.enabled" parses as false; a missing key counts as
			// true.
			return;
		}
		if ((serverName != null) && serverName.equals(getName())) {
			try {
				if (getConfiguration() != null) {
					// Default here is "logconfiguration", which differs in case from the field's
					// initial value.
					logConfigurationName = getConfiguration().getProperty("logconfigurationname", "logconfiguration");
					updateLogConfig();
					// Statistics receive the freshly cached own configuration.
					getStatistics().configUpdated(ownConfig);
				}
			}
			catch (final ConfigurationException e) {
				Logger.warn(loggerName, "AGENT20001", getName() + " - problem getting log configuration", e);
			}
		}
		// XXX hack, only supports one log configuration at a time
		else if ((logConfigurationName != null) && logConfigurationName.equals(serverName)) {
			// An update to the configuration named by logConfigurationName also refreshes log4j,
			// even though it is not this service's own.
			updateLogConfig();
		}
	}

	@Override
	public void configurationUpdated(String serverName, String configuration) throws InvalidNameException, ConfigurationException {
	}

	@Override
	public void doDisconnect() {
		// No-op when no ConfigClient exists (standalone or before init).
		if (configClient != null) {
			configClient.doDisconnect();
		}
	}

	@Override
	public void doResetStatisticsDetails() {
		getStatistics().resetDetails();
		if (Logger.isDebugEnabled(loggerName)) {
			Logger.debug(loggerName, "AGENT40008", getName() + " - statistics details information reset");
		}
	}

	@Override
	public void doResetStatisticsSummary() {
		getStatistics().resetSummary();
		if (Logger.isDebugEnabled(loggerName)) {
			Logger.debug(loggerName, "AGENT40009", getName() + " - statistics summary information reset");
		}
	}

	@Override
	public void doRestart() {
		restart();
	}

	@Override
	public void doShutdown() {
		shutdown();
	}

	@Override
	public void doStart() {
		start();
	}

	@Override
	public void doStop() {
		stop();
	}

	@Override
	public void finalize() {
		// Runs full shutdown when the object is garbage collected.
		System.out.println(getName() + " finalizing...");
		shutdown();
	}

	public Properties getConfigServerConnectProperties() {
		return configServerConnectProperties;
	}

	public Properties getConfiguration() throws ConfigurationException {
		// Lazy load. With -D<name>=nowait set, a missing configuration yields an empty Properties
		// that is cached and returned until configurationUpdated replaces it; otherwise
		// ConfigurationNotFoundException propagates. An invalid name logs a warning and returns
		// null without caching.
		if (ownConfig == null) {
			try {
				ownConfig = getConfiguration(getName());
			}
			catch (final ConfigurationNotFoundException e) {
				final String noWait = System.getProperty(getName());
				// XXX quick fix to be able to boot without waiting for config
				if ((noWait != null) && noWait.equalsIgnoreCase("nowait")) {
					Logger.warn(loggerName, "AGENT20002",
							getName() + " lazy initialized, will reinitialize when configuration service becomes available...");
					ownConfig = new Properties();
					return ownConfig;
				}
				throw e;
			}
			catch (InvalidNameException e) {
				Logger.warn(loggerName, "AGENT20003", "error in configuration, invalid name " + getName(), e);
				return null;
			}
		}
		return ownConfig;
	}

	protected Properties getConfiguration(final String serverName)
			throws ConfigurationNotFoundException, ConfigurationException, InvalidNameException {
		if (serverName == null) {
			throw new InvalidNameException("name == null");
		}
		// Needs the ConfigClient created by init.
		final Properties aConfig = configClient.getConfiguration(serverName);
		if (aConfig == null) {
			throw new ConfigurationNotFoundException("configuration for " + serverName + " not found");
		}
		return aConfig;
	}

	public Peer getConfigurationPeer() throws ConfigServerInternalError {
		if (configClient != null) {
			return configClient.getPeer();
		}
		// Without a ConfigClient there is no peer, so this throws.
		throw new ConfigServerInternalError("configuration server running standalone");
	}

	public String getConnectedTo() {
		if (configClient != null) {
			return configClient.getConnection();
		}
		return "none";
	}

	public Date getDate() {
		return new Date(timestamp);
	}

	@Override
	public String getName() {
		return name;
	}

	public static String getContainingServiceName() {
		// Reads the thread-local bound by getStatistics; "Unknown" on threads that never called it
		// or inherited it.
		if (statsThreadLocal.get() != null) {
			return statsThreadLocal.get().getServer();
		}
		return "Unknown";
	}

	protected RemoteServiceInfo getServiceInfo() {
		final RemoteServiceInfo rsi = new RemoteServiceInfo();
		rsi.getProps().put("server.name", getName());
		rsi.getProps().put("server.state", getState());
		return rsi;
	}

	private long getTotalMemory() {
		// Bytes divided by 1024 with truncation; for example 1,048,575 bytes gives 1023.
		return Runtime.getRuntime().totalMemory() / 1024;
	}

	private long getFreeMemory() {
		return Runtime.getRuntime().freeMemory() / 1024;
	}

	private long getUsedMemory() {
		// Two separate Runtime reads, so heap changes between them can shift the difference
		// slightly.
		return getTotalMemory() - getFreeMemory();
	}

	@Override
	public RemoteServiceInfo getServiceInfoDetails(final String action) {

		// Base info (name and state) plus a status text chosen by action.
		final RemoteServiceInfo rsi = getServiceInfo();
		/*
		 * Put state info in there
		 */
		rsi.getProps().put("server.status.text", getStatusText(action));
		return rsi;
	}

	@Override
	public RemoteServiceInfo getServiceInfoDetails() {

		// Puts happen in order, so later entries win for the same key: unprefixed system
		// properties copied below can overwrite earlier keys, and the versions are applied again
		// at the end so they take precedence.
		final RemoteServiceInfo rsi = getServiceInfo();
		/*
		 * Put state info in there
		 */
		rsi.getProps().put("server.timestamp", RFC822Date.at(timestamp));

		rsi.getProps().put("server.status.text", getStatusText());
		rsi.getProps().put("server.connected.to", getConnectedTo());
		rsi.getProps().put("server.name", getName());
		rsi.getProps().putAll(Version.getVersions());
		rsi.getProps().put("server.statistics.queue.size", Integer.toString(getStatisticsQueue().size()));
		// -1 marks "never flushed" or no ConfigClient and is shown as "n/a".
		rsi.getProps().put("server.statistics.last.flush", getStatisticsQueueFlushTime() == -1 ? "n/a" : RFC822Date.at(getStatisticsQueueFlushTime()));
		rsi.getProps().put("java.vm.runtime.memory.free", Long.toString(getFreeMemory()));
		rsi.getProps().put("java.vm.runtime.memory.total", Long.toString(getTotalMemory()));
		rsi.getProps().put("java.vm.runtime.memory.used", Long.toString(getUsedMemory()));
		Properties conf;
		try {
			conf = getConfiguration();
			if (conf == null) {
				throw new ConfigurationException("configuration not found");
			}
			// keySet copies only entries stored directly in conf, not any defaults; each becomes
			// "server.config.<key>".
			final Vector keys = new Vector(conf.keySet());
			for (int i = 0; i < keys.size(); i++) {
				final String key = (String) keys.elementAt(i);
				final String value = conf.getProperty(key);
				rsi.getProps().put("server.config." + key, value.toString());
			}
		}
		catch (final ConfigurationException e) {
			// A null or failing configuration becomes one "server.config" entry carrying the error
			// message.
			rsi.getProps().put("server.config", "n/a, error:" + e.getMessage());
		}

		final Properties props = System.getProperties();
		final Enumeration keys = props.keys();
		while (keys.hasMoreElements()) {
			final String key = keys.nextElement().toString();
			final String value = props.getProperty(key);
			// getProperty returns null for non-String values, which are skipped.
			if (value != null) {
				rsi.getProps().put(key, value);
			}
		}

		rsi.getProps().putAll(Version.getVersions());
		return rsi;
	}

	@Override
	public ServiceState getState() {
		return state;
	}

	@Override
	public Statistics getStatistics() {
		// Double-checked creation locked on Statistics.class, a lock shared by all instances;
		// every call, even after creation, rebinds the thread-local to the caller.
		if (statistics == null) {
			synchronized (Statistics.class) {
				if (statistics == null) {
					statistics = new Statistics(getName());
				}
			}
		}
		statsThreadLocal.set(statistics);
		return statistics;
	}

	protected Vector getStatisticsQueue() {
		if (configClient != null) {
			return configClient.getStatisticsQueue();
		}
		// A fresh empty Vector on each call, so callers may change it freely.
		return new Vector();
	}

	protected long getStatisticsQueueFlushTime() {
		if (configClient != null) {
			return configClient.getStatisticsQueueFlushTime();
		}
		return -1;
	}

	/**
	 * Returns the implementing services current status.
	 * 
	 * @return
	 */
	public abstract String getStatusText();

	/**
	 * Get implementing services status text, by default will call
	 * {@link #getStatusText()}
	 * 
	 * @param action
	 * @return
	 */
	public String getStatusText(final String action) {
		// Default ignores action; subclasses may override to vary text per action.
		return getStatusText();
	}

	@Override
	public void init() throws ConfigServerException {
		// The system property named after the service selects no-wait initialisation when it
		// equals "nowait" in any case.
		final String noWait = System.getProperty(getName());
		if ((noWait != null) && noWait.equalsIgnoreCase("nowait")) {
			if (Logger.isDebugEnabled(loggerName)) {
				Logger.debug(loggerName, "AGENT40010", getName() + " - nowait for config server connection");
			}
			init(true);
		}
		else {
			init(false);
		}
	}

	@Override
	public void init(final boolean nowait) throws ConfigServerException {
		if (Logger.isDebugEnabled(loggerName)) {
			Logger.debug(loggerName, "AGENT40011", getName() + " initializing...");
		}

		if (configClient != null) {
			// Closes any previous client so repeated init replaces the connection rather than
			// adding one.
			configClient.close();
		}

		if (!standaloneServer) {
			configClient = new ConfigClient(this, configServerConnectProperties);
			if (nowait) {
				configClient.initNoWait();
			}
			else {
				configClient.init();
			}
		}
		if (Logger.isDebugEnabled(loggerName)) {
			Logger.debug(loggerName, "AGENT40012", getName() + " initialized");
		}

		// Counts one per init under a timer named after the service; the registry is initialised
		// last, after any client connection.
		getStatistics().getTimer("Starting and initializing " + getName()).add(1);
		configurationRegistry.init(this);
	}

	public boolean isRunning() {
		return state.isRunning();
	}

	public boolean isStarting() {
		return state.isStarting();
	}

	public boolean isStopped() {
		return state.isStopped();
	}

	public boolean isStopping() {
		return state.isStopping();
	}

	public boolean isShutDown() {
		return state.isShutDown();
	}

	public boolean isShuttingDown() {
		return state.isShuttingDown();
	}

	public boolean isVerbose() {
		return verbose;
	}

	/**
	 * Acts only when running. It holds this monitor, but waitForStopped and waitForStarted use
	 * wait(), which releases it so the agent thread can enter setStopped and setStarted.
	 */
	protected synchronized void restart() {
		if (state.isRunning()) {
			if (Logger.isDebugEnabled(loggerName)) {
				Logger.debug(loggerName, "AGENT40013", getName() + " - stopping...");
			}
			stop();
			waitForStopped();
			if (Logger.isDebugEnabled(loggerName)) {
				Logger.debug(loggerName, "AGENT40014", getName() + " - restarting...");
			}
			start();
			waitForStarted();
		}
	}

	@Override
	public void run() {
		// start here, stop at end of this method
		setStarted();
		while (doRun) {
			try {
				// The agent thread checks doRun every 100 ms, so it reaches setStopped about 100
				// ms after stop().
				Thread.sleep(100);
			}
			catch (final InterruptedException e) {
			}
		}
		setStopped();
	}

	/**
	 * notifyAll wakes waitForStarted; the check keeps repeated calls from logging twice.
	 */
	protected synchronized void setStarted() {
		if (!state.isRunning()) {
			state.setStarted();
			notifyAll();
			if (Logger.isDebugEnabled(loggerName)) {
				Logger.debug(loggerName, "AGENT40015", getName() + " - started");
			}
		}
	}

	/**
	 * Unlike setStarted and setStopped, this is unsynchronized and notifies no waiters.
	 */
	protected void setStarting() {
		if (!state.isStarting()) {
			if (Logger.isDebugEnabled(loggerName)) {
				Logger.debug(loggerName, "AGENT40016", getName() + " - starting...");
			}
			state.setStarting();
		}
	}

	protected synchronized void setStopped() {
		if (!state.isStopped()) {
			state.setStopped();
			notifyAll();
			if (Logger.isDebugEnabled(loggerName)) {
				Logger.debug(loggerName, "AGENT40017", getName() + " - stopped");
			}
		}
	}

	protected void setStopping() {
		if (!state.isStopping()) {
			if (Logger.isDebugEnabled(loggerName)) {
				Logger.debug(loggerName, "AGENT40018", getName() + " stopping...");
			}
			state.setStopping();
		}
	}

	@Override
	public void setVerbose(final boolean newVerbose) {
		verbose = newVerbose;
	}

	// Duplicate

	@Override
	public boolean getVerbose() {
		return verbose;
	}

	protected void shutdown() {

		// stop daemon service threads
		doRun = false;
		// Clearing doRun first lets the agent and monitor threads leave their loops while the rest
		// of shutdown runs.
		Logger.warn(loggerName, "AGENT20004", getName() + " shutting down...");
		System.out.println(getName() + " shutting down...");
		if (monitor != null) {
			// Only drops the reference; the monitor thread itself ends through doRun.
			monitor = null;
		}

		// call stop
		stop();

		// shut down
		state.setShuttingDown();
		// shut down network connections
		if (configClient != null) {
			// Shuts the config server connection down after stop has cleared doRun.
			configClient.shutdown();
		}
		// Detail statistics are reset before the final shut-down state is set.
		doResetStatisticsDetails();
		state.setShutDown();
		Logger.warn(loggerName, "AGENT20005", getName() + " was shut down");
		System.out.println(getName() + " was shut down");
	}

	/**
	 * Starts this managed service
	 * 
	 * @return this instance
	 */
	protected synchronized ManagedService start() {
		// Only a stopped service starts; starting, running, stopping or shut-down states return
		// immediately.
		if (!state.isStopped()) {
			return this;
		}
		timestamp = System.currentTimeMillis();
		// State stays starting until the agent thread calls setStarted from run().
		state.setStarting();
		Thread t = new Thread(net.jalrevan.security.framework.concurrent.ThreadGroup.getInstance(), this);
		t.setName(getName() + " agent");
		// Set before t.start() so run() does not fall straight through its loop.
		doRun = true;
		t.start();
		if (Logger.isDebugEnabled(loggerName)) {
			Logger.debug(loggerName, "AGENT40019", getName() + " - service was started");
		}

		monitor = new ManagedServiceMonitor();
		t = new Thread(net.jalrevan.security.framework.concurrent.ThreadGroup.getInstance(), new ManagedServiceMonitor());
		t.setName(getName() + " agent monitor");
		// Daemon, so the monitor thread does not block JVM exit.
		t.setDaemon(true);
		t.start();
		return this;
	}

	/**
	 * Stops this managed service
	 * 
	 * @return this instance
	 */
	protected synchronized ManagedService stop() {
		// Cleared even when not running; the agent thread, not this method, moves the state to
		// stopped.
		doRun = false;
		if (!state.isRunning()) {
			return this;
		}
		state.setStopping();
		timestamp = System.currentTimeMillis();
		if (Logger.isDebugEnabled(loggerName)) {
			Logger.debug(loggerName, "AGENT40020", getName() + " - service was stopped");
		}
		monitor = null;
		return this;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public void updateSystemConfiguration(final String systemConfig) throws ConfigurationException {
	}

	/**
	 * Merges the configured log properties into the log4j properties file and
	 * reconfigures log4j when the result has changed.
	 */
	private void updateLogConfig() {
		try {
			URL url = null;
			// The file is found by trying the "log4j.configuration" system property as a URL
			// first, then the class-relative resource, then the class loader.
			String resource = "log4j.properties";
			// XXX this is a real hack
			if (System.getProperty("log4j.configuration") != null) {
				url = new URL(System.getProperty("log4j.configuration"));
			}
			else {
				url = this.getClass().getResource(resource);
				if (url == null) {
					final ClassLoader loader = this.getClass().getClassLoader();
					if (loader != null) {
						url = loader.getResource(resource);
					}
				}
			}
			if (url != null) {
				final Properties props = new Properties();
				final InputStream in = url.openStream();
				try {
					props.load(in);
				}
				finally {
					in.close();
				}

				// Configured entries override the file's values key by key; log4j receives the
				// merged set.
				final Properties logProperties = getConfiguration(logConfigurationName);
				if (logProperties != null) {
					final Enumeration propNames = logProperties.propertyNames();
					while (propNames.hasMoreElements()) {
						final String key = propNames.nextElement().toString();
						props.setProperty(key, logProperties.getProperty(key));
					}
					synchronized (syncMonitor) {
						// Properties.equals compares all entries; a result equal to the last set
						// applied by any service here is skipped.
						if ((oldLogProperties != null) && oldLogProperties.equals(props)) {
							if (Logger.isDebugEnabled(loggerName)) {
								Logger.debug(loggerName, "AGENT40022", getName() + " - log configuration not changed, will not update");
							}
						}
						else {
							if (Logger.isDebugEnabled(loggerName)) {
								Logger.debug(loggerName, "AGENT40021", getName() + " - updating log config=" + props);
							}

							// Disable logging during log4j reconfiguration
							boolean isLoggingEnabled = Logger.isEnabled();
							if (isLoggingEnabled) {
								// Logging is turned off during reconfiguration and restored only
								// if it was on before.
								Logger.setEnabled(false);
							}

							PropertyConfigurator.configure(props);

							if (isLoggingEnabled) {
								Logger.setEnabled(true);
							}
							
							// Recorded only after a successful configure, so a failed attempt is
							// retried next time.
							oldLogProperties = props;
						}
					}
				}
			}
			else {
				Logger.warn(loggerName, "AGENT20006", "Could not find log4j configuration file: [" + resource + "].");
			}
		}
		catch (final ConfigurationNotFoundException e) {
			// A missing log configuration is treated as log management being off, logged at debug
			// only.
			if (Logger.isDebugEnabled(loggerName)) {
				Logger.debug(loggerName, "AGENT40023", "LOG configuration is disabled");
			}
		}
		catch (Throwable t) {
			// Covers I/O failures, malformed URLs and log4j errors; none reaches the caller.
			Logger.error(loggerName, "AGENT10003", "Unknown error, contact support", "Error updating log configuration", t);
		}
	}

	/**
	 * Wait for service to become started
	 */
	private synchronized void waitForStarted() {
		// The one-second timed wait rechecks the state even if a notifyAll was missed, and waiting
		// releases the monitor for setStarted.
		try {
			while (!state.isRunning()) {
				wait(1000);
			}
		}
		catch (final InterruptedException e) {
			Logger.warn(loggerName, "AGENT20008", "wait for start was interrupted, service probably not started", e);
		}
	}

	/**
	 * Wait for service to become stopped
	 */
	private synchronized void waitForStopped() {
		// Same pattern as waitForStarted, released by setStopped from the agent thread.
		try {
			while (!state.isStopped()) {
				wait(1000);
			}
		}
		catch (final InterruptedException e) {
			Logger.warn(loggerName, "AGENT20009", "wait for start was interrupted, service probably not stopped", e);
		}
	}

	/**
	 * Builds an HTML comment describing an action button
	 * 
	 * @param action
	 * @param title
	 * @param resource
	 * @param permission
	 * @return
	 */
	protected String getAction(final String action, final String title, final String resource, final String permission) {
		// For example ("stop", "Stop", "svc", "admin") gives <!-- action="stop" title="Stop"
		// resource="svc" permission="admin"-->.
		return "<!-- action=\"" + action + "\" title=\"" + title + "\" resource=\"" + resource + "\" permission=\"" + permission + "\"-->";
	}
}
