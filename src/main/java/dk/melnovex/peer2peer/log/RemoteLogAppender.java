/*
 * Queues log4j events in a static list that every instance shares, and sends them in batches to a
 * remote log server over a Peer connection. append captures the event's thread-dependent data and
 * queues it; a daemon LogFlusher drains the queue about every 30 seconds through getEventsToSend
 * and sends one LogAppendCommand. activateOptions must run after setServers, because with no
 * servers it reports an error and starts nothing. Otherwise it starts a ReconnectThread, which
 * waits about 30 seconds and then calls connect to try each host:port entry in turn. When a
 * connection drops, the listener clears the peer and reconnects after 10 seconds unless cleanUp
 * has set isClosing.
 */
package dk.melnovex.peer2peer.log;

import dk.melnovex.log.Logger;
import dk.melnovex.peer2peer.ICommsCommand;
import dk.melnovex.peer2peer.Peer;
import dk.melnovex.peer2peer.PeerListener;
import dk.melnovex.peer2peer.logcmd.client.LogAppendCommand;
import dk.melnovex.security.utils.Environment;
import dk.melnovex.statistics.Statistics;

import java.io.IOException;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

import net.jalrevan.security.framework.concurrent.ThreadGroup;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Implements an appender that sends all logging to a remote log server.
 */
public class RemoteLogAppender extends AppenderSkeleton {
	private final static String loggerName = "LOGAGENT";

	private Peer peer;
	private String[] logServers = null;
	private Socket logSocket = null;
	private boolean isConnected = false;

	boolean locationInfo = false;
	private int maxRetries = 3;
	String peername;
	/**
	 * Cap on queued events: with 10000, the 10001st append removes the oldest event, so the queue
	 * stays at 10000.
	 */
	private int MAX_LOGENTRIES = 10000;
	Statistics statistics = new Statistics("Log");

	public final static String LOCATION_INFO_OPTION = "LocationInfo";
	public final static String SERVERS_OPTION = "Servers";
	public final static String PEERNAME_OPTION = "PeerName";


	class LogFlusher implements Runnable {
		boolean shouldStop = false;

		public void pleaseStop() {
			if (Logger.isDebugEnabled(loggerName)) {
				Logger.debug(loggerName, "LOGAGENT40001", "LogFlusher stopping");
			}
			shouldStop = true;
		}

		public void run() {
			if (Logger.isDebugEnabled(loggerName)) {
				Logger.debug(loggerName, "LOGAGENT40002", "LogFlusher started");
			}

			while (true) {
				try {
					try {
						int i = 0;
						// Sleeps in one-second steps so that pleaseStop takes effect within about
						// a second rather than after the full 30; an interrupt ends the wait early
						// and goes straight to the stop check and flush.
						while (i < 30 && !shouldStop) {
							Thread.sleep(1000);
							i++;
						}
					} catch (InterruptedException ie) {
						;
					}

					if (shouldStop) {
						return;
					}
					flushBuffer();
				} catch (ThreadDeath td) {
					return;
				} catch (Throwable e) {
					System.err.println("Exception flushing log...");
					e.printStackTrace();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						;
					}
				}
			}
		}
	}

	class ReconnectThread implements Runnable {
		boolean shouldStop = false;

		public void pleaseStop() {
			if (Logger.isDebugEnabled(loggerName)) {
				Logger.debug(loggerName, "LOGAGENT40003", "Log Reconnect stopping");
			}
			shouldStop = true;
		}

		public void run() {
			if (Logger.isDebugEnabled(loggerName)) {
				Logger.debug(loggerName, "LOGAGENT40004", "Log Reconnect started");
			}
			try {
				// We will reconnect after half a minute
				int i = 0;
				// Sixty half-second steps give the 30-second delay while checking shouldStop at
				// each step.
				while (i < 60 && !shouldStop) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException ie) {
						;
					}
					i++;
				}
				if (shouldStop) {
					return;
				}

				if (Logger.isDebugEnabled(loggerName)) {
					Logger.debug(loggerName, "LOGAGENT40005", "Trying to reconnect to Log Server");
				}
				connect();
				// peer is set only if connect, or a listener callback since, installed a
				// connection.
				if (peer != null) {
					if (Logger.isDebugEnabled(loggerName)) {
						Logger.debug(loggerName, "LOGAGENT40006", "Reconnect succeeded.");
					}
				}
			} finally {
				// Clears the shared reference only if it still points to this runner, so a newer
				// ReconnectThread that connect started after a failure stays registered.
				synchronized (RemoteLogAppender.class) {
					if (reconnecter == this) {
						reconnecter = null;
					}
				}
			}
		}
	}

	private boolean isClosing = false;
	private ReconnectThread reconnecter;
	private LogFlusher logFlusher = new LogFlusher();
	/**
	 * Static, so every instance appends to and drains one queue; each access takes the class lock.
	 */
	private static Vector logEntries = new Vector();


	/**
	 *  Constructor for the RemoteLogAppender object
	 */
	public RemoteLogAppender() {
		Thread logFlusherThread = new Thread(logFlusher);
		logFlusherThread.setName("Log flusher");
		logFlusherThread.setDaemon(true);
		logFlusherThread.start();

	}


	public void activateOptions() {
		if (peername == null) {
			peername = "LogClient";
		}

		if (logServers == null) {
			errorHandler.error("No server is set for RemoteLogAppender named \"" + name + "\".");
			return;
		}

		synchronized (RemoteLogAppender.class) {
			// Starts at most one reconnect runner at a time. The first connection attempt happens
			// after that runner's 30-second wait, not here.
			if (reconnecter == null) {
				reconnecter = new ReconnectThread();
				Thread thr = new Thread(ThreadGroup.getInstance(), reconnecter);
				thr.setName(peername + " reconnecter");
				thr.setDaemon(true);
				thr.start();
			}
		}
	}


	/**
	 *  Buffers the event, dropping the oldest one when the buffer is full
	 *
	 * @param  event  The event to append
	 */
	public void append(LoggingEvent event) {
		// Capture thread-dependent data now, before the flusher thread serializes the event.
		event.getThreadName();
		event.getNDC();
		event.getMDCCopy();
		// Location information is only captured when the LocationInfo option is true.
		if (locationInfo) {
			event.getLocationInformation();
		}
		synchronized (RemoteLogAppender.class) {
			logEntries.addElement(event);

			if (logEntries.size() > MAX_LOGENTRIES) {
				logEntries.remove(0);
			}
		}

	}


	public void cleanUp() {
		synchronized (RemoteLogAppender.class) {
			// Once isClosing is set, the connection-gone listener returns without reconnecting.
			isClosing = true;
			try {
				if (logFlusher != null) {
					logFlusher.pleaseStop();
				}
			} catch (Throwable t) {
				;
			}
			logFlusher = null;

			try {
				if (reconnecter != null) {
					reconnecter.pleaseStop();
				}
			} catch (Throwable t) {
				;
			}
			reconnecter = null;

			try {
				// Events still queued are sent before the peer closes; if there is no peer they
				// stay in the queue.
				if (peer != null) {
					flushBuffer();
					peer.close();
				}
			} catch (Throwable t) {
				;
			}
		}
	}


	public void close() {
		this.closed = true;

		cleanUp();
	}


	private void connect() {
		// Servers are tried in their configured order and the first success returns, so later
		// entries are used only when earlier ones fail.
		for (int i = 0; i < logServers.length; i++) {
			int colonIndex = logServers[i].indexOf(":");

			if (colonIndex != -1) {
				String host = logServers[i].substring(0, colonIndex);
				int port = Integer.parseInt(logServers[i].substring(colonIndex + 1));

				int retries = 0;
				// Each server gets up to maxRetries attempts, 3 by default, before the loop moves
				// on to the next entry; only IOException is caught here.
				do {
					try {
						this.logSocket = new Socket(host, port);

						final Peer logPeer = new Peer(peername, logSocket, this, statistics);
						logPeer.addPeerListener
								(new dk.melnovex.peer2peer.PeerListener() {
									public void loginOccured(Peer peer) {
									}


									public void errorOccured(Peer peer, ICommsCommand recvCommand, Throwable e) {
									}


									public void responseReceived(Peer p, ICommsCommand cmd) {
									}


									public void requestReceived(Peer peer, ICommsCommand command) {
									}


									public void peerConnectionGone(Peer peer, Throwable exception) {
										// Locks the instance, the same monitor setPeer uses, while
										// the connection state is cleared.
										synchronized (RemoteLogAppender.this) {
											isConnected = false;
											peer.removePeerListener(this);
											setPeer(null);
										}

										if (isClosing) {
											return;
										}

										// Waits 10 seconds in the thread that reported the lost
										// connection before calling connect again.
										try {
											Thread.sleep(10000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}

										connect();
									}
								});

						setPeer(logPeer);

						Thread t = new Thread(ThreadGroup.getInstance(), logPeer);
						t.setName(peername);
						t.setDaemon(true);
						logPeer.setName(peername);
						t.start();

						this.isConnected = true;
						return;

					} catch (IOException e) {
						Logger.error("LOGAGENT", "LOGAGENT10001", null, "connection to logServer " + logServers[i] + " failed", e);
					}

					retries++;
				}
				while (!isConnected && retries < maxRetries);
			} else {
				Logger.warn("LOGAGENT", "LOGAGENT20001", "Skipping log server \"" + logServers[i] + "\"");
			}
		}

		// Reached only when every server has used up its retries. A new ReconnectThread tries
		// again after its 30-second wait, so attempts repeat until one succeeds or cleanUp stops
		// them.
		reconnecter = new ReconnectThread();
		Thread thr = new Thread(ThreadGroup.getInstance(), reconnecter);
		thr.setName(peername + " reconnecter");
		thr.setDaemon(true);
		thr.start();
	}


	private void flushBuffer() {
		// With no connection the events stay queued, up to the cap, for a later flush.
		if (peer == null) {
			return;
		}

		try {
			LoggingEvent[] events = getEventsToSend();
			// An empty queue sends nothing.
			if (events.length > 0) {

				LogAppendCommand cmd = new LogAppendCommand(events);
				peer.send(cmd);
			}
		} catch (java.io.IOException e) {
			// The batch has already been removed from the queue, so events from a failed send are
			// not queued again.
			LogLog.error("Error sending log entries", e);
		}
	}


	/**
	 *  Gets the eventsToSend attribute of the RemoteLogAppender object
	 *
	 * @return  The eventsToSend value
	 */
	public LoggingEvent[] getEventsToSend() {
		// We need to make a copy so we don't need to have the vector locked when we send the data
		LoggingEvent[] events;
		synchronized (RemoteLogAppender.class) {
			events = new LoggingEvent[logEntries.size()];
			logEntries.copyInto(events);
			logEntries.clear();
		}

		return events;
	}


	/**
	 * Events are sent whole inside a LogAppendCommand, so no layout is needed.
	 */
	public boolean requiresLayout() {
		return false;
	}


	/**
	 *  Sets the locationInfo attribute of the RemoteLogAppender object
	 *
	 * @param  value  The new locationInfo value
	 */
	public void setLocationInfo(String value) {
		// A value OptionConverter cannot read as a boolean keeps the current setting.
		this.locationInfo = OptionConverter.toBoolean(value, locationInfo);
	}


	/**
	 *  Sets the servers attribute of the RemoteLogAppender object
	 *
	 * @param  value  The new servers value
	 */
	public void setServers(String value) {
		Vector v = new Vector();
		// Commas and semicolons both separate entries; for example "a:1; b:2" gives "a:1" and
		// "b:2" after trimming.
		StringTokenizer st = new StringTokenizer(value, ",;");
		while (st.hasMoreTokens()) {
			String server = st.nextToken().trim();
			// Expand macros in the server address
			server = Environment.replaceWithMacro(server);
			v.addElement(server);
		}
		logServers = new String[v.size()];
		v.copyInto(logServers);
	}


	/**
	 *  Sets the peerName attribute of the RemoteLogAppender object
	 *
	 * @param  value  The new peerName value
	 */
	public void setPeerName(String value) {
		this.peername = value;
	}


	/**
	 * Synchronized on the instance, matching the lock the connection-gone listener takes before
	 * calling it.
	 */
	private synchronized void setPeer(Peer thePeer) {
		this.peer = thePeer;
	}
}
