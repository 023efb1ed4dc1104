/*
 * Client-side front for sending commands to a fixed list of peer servers. Both constructors push
 * the server list into a Properties object and through setConfiguration, which creates the
 * Connections pool on first use and reconfigures it later. send and sendAndWait take a connection
 * from the pool, mark it up or down by the outcome and feed the elapsed time into its score. They
 * retry a few times before failing with IOException. start and stop toggle the doRun flag that
 * gates these calls and start or stop the pool's probers.
 */
package dk.melnovex.managed.service.connection;

import dk.melnovex.log.Logger;
import dk.melnovex.peer2peer.ICommsCommand;
import dk.melnovex.security.exception.ConfigurationException;
import dk.melnovex.statistics.Statistics;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.util.Properties;

public class PeerClient {

    private static final String loggerName = "PEER";

    /**
     * When false, getConnection, send and sendAndWait reject calls with IOException.
     */
    private boolean doRun = true;

    public int SEND_RETRIES = 3;

    private String listOfServers;

    private String owner;
    
    private Statistics stats;

    private Object callback;

    private final String logicalName;

    private IPeerConnectionListener listener;

    protected volatile Connections connections;

    /**
     * Number of retries after the first attempt in send and sendAndWait.
     */
    private int retries = 3;

    public void setMaxRetries(int retries) {
        this.retries = retries;
    }

    /**
     * Connections only forwards a new listener to its connections on the next setConfiguration.
     */
    public void setListener(IPeerConnectionListener listener) {
        this.listener = listener;
        if (connections != null) {
            connections.setPeerConnectionListener(listener);
        }
    }

    public PeerClient(String owner, String listOfServers, String logicalName) throws MalformedURLException, ConfigurationException {
        this.owner = owner;
        this.listOfServers = listOfServers;
        this.logicalName = logicalName;

        Properties config = new Properties();
        config.setProperty(Connections.CONFIG_CONNECTION_URLS, listOfServers);
        setConfiguration(config);

    }

    public PeerClient(String owner, String listOfServers, Statistics stats, Object callback, Properties config, String logicalName) throws MalformedURLException {
        this.owner = owner;
        this.callback = callback;
        this.listOfServers = listOfServers;
        this.logicalName = logicalName;

        this.stats = stats;
        setConfiguration(config);

    }

    public void setConfiguration(Properties config) {
        try {

            if (connections == null) {
                connections = new Connections(owner, stats, callback, logicalName);
            }
            // Overwrites any URL list in the given config with this client's list, changing the
            // caller's Properties.
            config.setProperty(Connections.CONFIG_CONNECTION_URLS, listOfServers);
            connections.setConfiguration(config);
            connections.setPeerConnectionListener(this.listener);
        } catch (Exception e) {
            Logger.error(loggerName, "PEER10030", null, "Peer Client configuration error, this sould never happen", e);
            throw new RuntimeException("Peer Client configuration error, this sould never happen");
        }
    }

    public String getListOfServers() {
        return listOfServers;
    }

    /**
     * Matches when both owner and server list are equal strings.
     */
    public boolean isLike(String owner, String listOfServers) {
        return this.owner.equals(owner) && this.listOfServers.equals(listOfServers);
    }

    /**
     * Stops the probers and empties the pool; a later setConfiguration builds a fresh Connections.
     */
    public void close() {
        if (Logger.isDebugEnabled(loggerName)) {
            Logger.debug(loggerName, "PEER40017", owner + " shutting down peer client, closing connections...");
        }
        if (connections != null) {
            connections.stop();
            connections.removeAllElements();
        }

        connections = null;
    }

    public void finalize() {
        close();
    }

    public PeerConnection getConnection() throws IOException, ConnectException {
        if (doRun == false) {
            throw new IOException("peer client has stopped serving requests");
        }
        // May block about three seconds while Connections retries; a ConnectException passes
        // through.
        PeerConnection c = (PeerConnection) connections.getConnection();
        if (stats != null) {
            stats.getTimer("peer." + c.getName() + ".connectionScore").add((c.connectionScore()));
        }
        // Connections picks a connection not marked down; isConnected is checked as well before it
        // is handed out.
        if (c.isConnected()) {
            return c;
        } else {
            throw new IOException("no servers available");
        }
    }

    public boolean isConnected() {
        return connections.isConnected();
    }

    public ICommsCommand sendAndWait(ICommsCommand cmd) throws IOException {
        if (doRun == false) {
            throw new IOException("peer client has stopped serving requests");
        }

        // Counts down from retries to 0, so the default 3 gives four attempts.
        for (int i = retries; i >= 0; --i) {

            PeerConnection peerconn = null;
            try {
                long s = System.currentTimeMillis();
                // The measured time includes choosing the connection, not just the exchange.
                peerconn = getConnection();
                ICommsCommand reply = peerconn.sendAndWait(cmd);
                // Success reports to the circuit breaker, and the elapsed time goes into the
                // connection's response history.
                peerconn.setIsDown(false, "connection ok");
                peerconn.setResponse(System.currentTimeMillis() - s);
                if (stats != null) {
                    stats.getTimer(peerconn.getName() + ".sendAndWait").add((System.currentTimeMillis() - s));
                }
                return reply;
            } catch (Exception e) {
                Logger.error(loggerName, "PEER10031", null, "Could not send command, check stacktrace", e);
                // peerconn stays null when getConnection failed, so no connection is marked down
                // for that attempt.
                if (peerconn != null) {
                    peerconn.setIsDown(true, "error occurred during transation", e);
                }

                try {
                    // Brief pause between attempts; an interrupt restores the flag and ends the
                    // retries.
                    Thread.sleep(10);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("interrupted while sending command");
                }
                if (Logger.isDebugEnabled(loggerName)) {
                    Logger.debug(loggerName, "PEER40018", owner + " could not send... retrying (" + i + ")...");
                }

            }

        }
        throw new IOException("Failied sending command, too many retries");
    }

    public void send(ICommsCommand cmd) throws IOException {
        if (doRun == false) {
            throw new IOException("peer client has stopped serving requests");
        }

        // Same retry scheme as sendAndWait, but failures are not logged at error level.
        for (int i = retries; i >= 0; --i) {

            PeerConnection peercon = null;
            try {
                long s = System.currentTimeMillis();
                peercon = getConnection();
                peercon.send(cmd);
                peercon.setIsDown(false, "connection ok");
                peercon.setResponse(System.currentTimeMillis() - s);
                if (stats != null) {
                    stats.getTimer(peercon.getName() + ".send").add((System.currentTimeMillis() - s));
                }
                return;
            } catch (Exception e) {
                if (peercon != null) {
                    peercon.setIsDown(true, "error occurred during transation", e);
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("interrupted while sending command");
                }
                if (Logger.isDebugEnabled(loggerName)) {
                    Logger.debug(loggerName, "PEER40018", owner + " could not send... retrying (" + i + ")...");
                }

            }

        }
        throw new IOException("Failied sending command, too many retries");
    }

    public String getStatusText() {
        return connections.getStatusText();
    }

    public void start() {
        doRun = true;
        connections.start();
    }

    /**
     * Besides blocking new sends, this runs each connection's stop, which for DefaultConnection
     * also marks it down.
     */
    public void stop() {
        doRun = false;
        connections.stop();
    }

    private void setStatistics(Statistics stats) {
        this.stats = stats;

    }

    public String toString() {
        return connections.toString();
    }
}
