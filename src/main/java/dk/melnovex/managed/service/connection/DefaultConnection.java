/*
 * Base for a monitored peer connection. The constructor names a circuit breaker after the URL's
 * host, or the whole URL if it does not parse, and starts a daemon prober thread that calls the
 * subclass's probe repeatedly. Response times go into a ten-slot ring buffer whose minimum,
 * average and maximum give the score Connections ranks by. setIsDown reports each success or
 * failure to the circuit breaker. Only on an actual state change does it record history, a
 * statistics value and a log warning.
 */
package dk.melnovex.managed.service.connection;

import dk.melnovex.log.Logger;
import dk.melnovex.managed.service.gui.ListNameValuePairs;
import dk.melnovex.security.exception.ConfigurationException;
import dk.melnovex.security.utils.UrlParser;
import dk.melnovex.statistics.Statistics;
import dk.melnovex.statistics.StatisticsDetailsData;

import java.net.MalformedURLException;
import java.util.Properties;

import net.jalrevan.security.framework.circuitbreaker.CircuitBreakerFactory;
import net.jalrevan.security.framework.circuitbreaker.CircuitBreakerGroup;
import net.jalrevan.security.framework.circuitbreaker.DefaultCircuitBreaker;

public abstract class DefaultConnection implements Connection {

	private static final String loggerName = "SERVER";

	/**
	 * Ring buffer of the last ten response times; unused slots stay zero and count in the average.
	 */
	private long[] responses = new long[10];

	private int idx = 0;

	protected Object callback;

	public static final String CONFIG_PROBE_CONNECTION_INTERVAL = "probeInterval";

	private long timestamp = System.currentTimeMillis();

	protected Statistics stats;

	/**
	 * Milliseconds between probes; setConfiguration replaces it, with 30000 as its default there.
	 */
	private long probeInterval = 10000L;

	protected boolean doRun = true;

	private volatile History messages;

	/**
	 * Starts true, so a new connection counts as down until something marks it up.
	 */
	private volatile boolean isDown = true;

	private Thread reconnector;

	protected String owner;

	protected final DefaultCircuitBreaker circuitBreaker;

	class ProbeThread implements Runnable {

		public void run() {
			Thread thisThread = Thread.currentThread();
			if (Logger.isDebugEnabled(loggerName)) {
				Logger.debug(loggerName, "SERVER40002", getName() + " - connection prober thread started");
			}
			// Runs only while this thread is the current reconnector. stop clears it and start
			// installs a new thread, so an old prober exits after its current wait.
			while (getReconnector() == thisThread) {
				try {
					
					// While the circuit breaker refuses calls, skips probing and checks again
					// after five seconds.
					if(!circuitBreaker.canPerformCall()){
						Thread.sleep(5000);
						continue;
					}

					probe();
					// Waits probeInterval in 100 ms slices, e.g. 300 slices for 30000, ending
					// early once doRun turns false.
					for (int i = 0; i < probeInterval / 100L && isDoRun(); i++) {
						Thread.sleep(100L);
					}
				} catch (Throwable t) {
					Logger.error(loggerName, "SERVER10011", null, getName() + " - error occurred while probing client peer connection", t);
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
					}
				}
			}
		}

	}

	public DefaultConnection(String owner, Statistics stats, Object callback, CircuitBreakerGroup circuitBreakerGroup, String url) {
		this.owner = owner;
		this.stats = stats;
		this.callback = callback;

		String circuitBreakerName = url;

		try {
			UrlParser up = new UrlParser(url);
			circuitBreakerName = up.host;
		} catch (MalformedURLException e) {
			// fall back to the url as name
		}

		circuitBreaker = CircuitBreakerFactory.createDefaultTimedCircuitBreaker(circuitBreakerGroup, stats, circuitBreakerName, null);

		messages = new History("Connection history");
		start();
	}

	public abstract String getName();

	public synchronized void start() {
		setDoRun(true);
		// Replacing the reconnector makes any earlier prober thread leave its loop; as a daemon it
		// does not keep the JVM alive.
		setReconnector(new Thread(net.jalrevan.security.framework.concurrent.ThreadGroup.getInstance(), new ProbeThread()));
		getReconnector().setName(getName() + " - peer client connection monitor");
		getReconnector().setDaemon(true);
		getReconnector().start();

	}

	public String toHtml() {
		ListNameValuePairs l = new ListNameValuePairs("Connection " + stats.getServer());
		l.setProperty("Status", isDown() == true ? "<font color=\"red\">DOWN</font>" : "<font color=\"green\">UP</font>");
		l.setProperty("Avg response (ms)", Long.toString(avgResponse()));
		l.setProperty("Connection score (less is better)", Long.toString(connectionScore()));
		return l.toHtml() + messages.toHtml();
	}

	public synchronized void stop() {
		setDoRun(false);
		setIsDown(true, "stopped");
		setReconnector(null);
	}

	public abstract void probe();

	public synchronized void reset() {
		idx = 0;
		timestamp = System.currentTimeMillis();
		for (int i = 0; i < responses.length; i++) {
			responses[i] = 0L;
		}
	}

	public synchronized void setResponse(long response) {
		// idx wraps back to the first slot after the last, so the eleventh response overwrites the
		// first.
		responses[idx++ % responses.length] = response;
		idx %= responses.length;
		timestamp = System.currentTimeMillis();
	}

	private synchronized long avgResponse() {
		long total = 0L;
		for (int i = 0; i < responses.length; i++) {
			total += responses[i];
		}
		return total / (long) responses.length;
	}

	/**
	 * Weights the average four times against the extremes: nine slots of 0 and one of 600 give min
	 * 0, avg 60, max 600, and a score of (0 + 240 + 600) / 6 = 140.
	 */
	public synchronized long connectionScore() {
		return (getMinResponse() + (4L * avgResponse()) + getMaxResponse()) / 6L;
	}

	public synchronized boolean isDown() {
		return isDown;
	}

	public void setIsDown(boolean isDown, String message) {
		setIsDown(isDown, message, null);
	}

	/**
	 * Every call reports to the circuit breaker, even when the state does not change. History,
	 * statistics (0 for down, 1 for up) and the warning happen only on a change.
	 */
	public synchronized void setIsDown(boolean isDown, String message, Throwable t) {
		if (isDown) {
			// count of the nr of unsuccessfull calls
			circuitBreaker.registerFailedCall(t);
		} else {
			circuitBreaker.registerSuccessFulCall();
		}
		if (isDown() == isDown) {
			return;
		}

		this.isDown = isDown;
		String msg = "Connection:  " + (isDown ? "down" : "up") + "<br>" + message;
		messages.add(msg, t);

		if (isDown == true) {
			if (stats != null) {
				stats.getTimer("DefaultConnection." + getName() + ".state").add(0L);
			}
			Logger.warn(loggerName, "SERVER20001", getName() + " - DefaultConnection state changed to DOWN");
		} else {
			if (stats != null) {
				stats.getTimer("DefaultConnection." + getName() + ".state").add(1L);
			}
			Logger.warn(loggerName, "SERVER20002", getName() + " - DefaultConnection state changed to UP");
		}
	}

	public long getMaxResponse() {
		long max = Long.MIN_VALUE;
		for (int i = 0; i < responses.length; i++) {
			if (responses[i] > max) {
				max = responses[i];
			}
		}
		return max;
	}

	public long getMinResponse() {
		long min = Long.MAX_VALUE;
		for (int i = 0; i < responses.length; i++) {
			if (responses[i] < min) {
				min = responses[i];
			}
		}
		return min;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public StatisticsDetailsData getStatistics() {
		StatisticsDetailsData data;
		// Takes the details snapshot while holding the Statistics object's lock.
		synchronized (stats) {
			data = stats.toDetailsDataAndReset();
		}
		return data;
	}

	public void setConfiguration(Properties props) throws ConfigurationException {
		// A non-numeric value throws NumberFormatException.
		probeInterval = Integer.parseInt(props.getProperty(CONFIG_PROBE_CONNECTION_INTERVAL, "30000"));
	}

	public void destroy() {
		// Leaves the circuit breaker group; Connections calls this when it rebuilds its list.
		circuitBreaker.revokeGroupMembership();
	}

	public synchronized boolean isDoRun() {
		return doRun;
	}

	public synchronized void setDoRun(boolean doRun) {
		this.doRun = doRun;
	}

	public synchronized Thread getReconnector() {
		return reconnector;
	}

	public synchronized void setReconnector(Thread reconnector) {
		this.reconnector = reconnector;
	}
}
