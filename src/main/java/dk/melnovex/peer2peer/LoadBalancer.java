/*
 * Keeps live server connections and spreads sendAndWait calls over them in round-robin order.
 * connectToServers parses a server list and starts a daemon thread running run, which every 30
 * seconds opens a Peer to each configured server that is not live. addPeer lets an existing
 * connection join. Each connection gets a listener that removes it from liveServers and
 * liveServersFromName when it goes away. Both collections and lastUsedServer are guarded by this
 * object's monitor, and notifyAll on it wakes callers waiting in getNextAvailableServer.
 */
package dk.melnovex.peer2peer;

import dk.melnovex.statistics.Statistics;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

public class LoadBalancer implements Runnable {
	private Category   cat = Category.getInstance(getClass());
    // list of live servers
    ArrayList     liveServers        = new ArrayList();
    /**
     * Key = host address of server + ":" + port
     * value = the ServerEntry
     */
    HashMap       liveServersFromName = new HashMap();
    /**
     * Entries are reused on every pass of run, so liveServers.contains finds them by identity,
     * because ServerEntry does not override equals.
     */
    ArrayList configuredServers;
    /**
     * Starts at -1 so the first pick is index 0.
     */
    int           lastUsedServer  = -1;
    Statistics statistics;
	/**
	 * Applied only to Peers that run creates; Peers given to addPeer keep their own.
	 */
	protected ClassLoader commandClassLoader = null;

    /**
     * One server's host, port and Peer. Removal from the list relies on identity equality.
     */
    private static class ServerEntry  {
        String name;
        int port;
        Peer   peer;
    }

    public LoadBalancer(Statistics statistics) {
        this.statistics = statistics;
    }

    public void setCommandClassloader(ClassLoader loader) {
        commandClassLoader = loader;
    }

    /**
     * With an empty list it waits up to 15 seconds for addPeer or run to notify; wait releases the
     * lock meanwhile. An interrupt restores the flag and falls through to the second check.
     */
    private synchronized Peer getNextAvailableServer() throws IOException {
        if (liveServers.size() == 0) {
            //Wait for the poller to reconnect
            try {wait(15*1000);}catch(InterruptedException e) {Thread.currentThread().interrupt();}
            if (liveServers.size() == 0) {
                throw new IOException("No available servers");
            }
        }
        lastUsedServer++;

        // Also covers a list that shrank: index 3 becomes 4 after the increment, and with 2
        // servers it resets to 0.
        if (lastUsedServer >= liveServers.size()) {
            lastUsedServer = 0;
        }
        return ((ServerEntry)liveServers.get(lastUsedServer)).peer;
    }



    /**
     * Adds a connection to liveServers
     *
     * @param peer Peer
     */
    public synchronized void addPeer(Peer peer) {
        final ServerEntry entry = new ServerEntry();

        entry.peer = peer;
        entry.name = peer.getRemoteAddress().getHostAddress();
        entry.port = peer.getRemotePort();

        liveServers.add(entry);
        liveServersFromName.put(peer.getRemoteAddress().getHostAddress()+":"+peer.getRemotePort(), entry);

        // Removes the map key only if it still maps to this entry, so a newer entry under the same
        // key stays. The peer is closed after the lock is released.
        peer.addPeerListener(new PeerListener() {
            public void peerConnectionGone(Peer peer, Throwable t){
                synchronized(LoadBalancer.this) {
                    liveServers.remove(entry);
                    String key = entry.name + ":" + entry.port;
                    if (liveServersFromName.get(key) == entry) {
                        liveServersFromName.remove(key);
                    }
                }
                peer.close();
            }
            public void errorOccured(Peer peer, ICommsCommand cmd,
                                     Throwable t) {
            }
            public void requestReceived(Peer peer, ICommsCommand cmd) {
            }
            public void responseReceived(Peer peer, ICommsCommand cmd) {
            }
			public void loginOccured(Peer peer) {
			}
        });

        // Wakes callers blocked in getNextAvailableServer.
        notifyAll();
    }

    public synchronized ArrayList getPeers() {
        // Shallow copy, so callers can iterate without the lock. Its elements are ServerEntry
        // objects, not Peers.
        return (ArrayList)liveServers.clone();
    }

    public ICommsCommand sendAndWait(ICommsCommand command) throws IOException {
        return sendAndWait(command, null);
    }

    /**
     * If whichServer holds a known "host:port" key, that server is used.
     * Otherwise the next available server is picked and, if whichServer
     * is not null, its key is appended to it.
     */
    public ICommsCommand sendAndWait(ICommsCommand command, StringBuffer whichServer) throws IOException {
        Peer          peer   = null;

        if (whichServer != null && whichServer.length() > 0) {
            ServerEntry server;
            synchronized(this) {
                // Only the map read is locked, so the send below does not hold this object's
                // monitor.
                server = (ServerEntry)liveServersFromName.get(whichServer.toString());
            }
            if (server != null) {
                peer = server.peer;
            }
        }
        if (peer == null) {
            peer = getNextAvailableServer();
            if (whichServer != null) {
                whichServer.append(peer.getRemoteAddress().getHostAddress()).append(":").append(peer.getRemotePort());
            }
        }

        return peer.sendAndWait(command);
    }

    /**
     * Splits on ',' or ';' and then on ':'. "alpha:9000;beta" gives alpha on 9000 and beta on the
     * default 8144. A non-numeric port throws NumberFormatException before any thread starts.
     */
    public void connectToServers(String servers) {
        StringTokenizer st = new StringTokenizer(servers, ",;");
        ArrayList       srvList = new ArrayList();

        while(st.hasMoreTokens()) {
            String     srvr  = st.nextToken();
            ServerEntry entry = new ServerEntry();

            StringTokenizer st1 = new StringTokenizer(srvr, ":");
            entry.name = st1.nextToken();
            if (st1.hasMoreTokens()) {
                entry.port = Integer.parseInt(st1.nextToken());
            }
            else {
                entry.port = 8144;
            }
            srvList.add(entry);
        }
        // Set before the thread starts, so run always sees the list.
        configuredServers = srvList;

        Thread thread = new Thread(net.jalrevan.security.framework.concurrent.ThreadGroup.getInstance(), this);
        thread.setName("EJB Proxy connecter");
        // As a daemon, this endless connect loop does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Never returns. Each pass tries every configured server that is not live, then sleeps 30
     * seconds. An interrupt during the sleep is ignored.
     */
    public void run() {
        for(;;) {
            for(int i = 0; i < configuredServers.size(); i++) {
                final ServerEntry server;
                boolean           connected;

                server = (ServerEntry)configuredServers.get(i);
                synchronized(this) {
                    // A server that dropped was removed by its listener, so it fails this check
                    // and is reconnected on a later pass.
                    connected = liveServers.contains(server);
                }

                if (!connected) {
                    try {
                        Socket socket = new Socket(server.name, server.port);
                        server.peer = new Peer("Client", socket, LoadBalancer.this, statistics);
                        if (commandClassLoader != null) {
                            server.peer.setCommandClassloader(commandClassLoader);
                        }

                        // The map is scanned by value because the key holds the connected address,
                        // which can differ from the configured name, for example a hostname. The
                        // listener removes itself first so it is not called again.
                        server.peer.addPeerListener(new PeerListener() {
                            public void peerConnectionGone(Peer peer, Throwable t){
                                server.peer.removePeerListener(this);
                                synchronized(LoadBalancer.this) {
                                    liveServers.remove(server);
                                    Iterator keyIterator = liveServersFromName.keySet().iterator();
                                    // remove the key with value == server
                                    while (keyIterator.hasNext()) {
                                        String key = (String)keyIterator.next();
                                        if (liveServersFromName.get(key) == server) {
                                            liveServersFromName.remove(key);
                                            break;
                                        }
                                    }

                                    server.peer.close();
                                }
                            }
                            public void errorOccured(Peer peer, ICommsCommand cmd,
                                    Throwable t) {
                            }
                            public void requestReceived(Peer peer, ICommsCommand cmd) {
                            }
                            public void responseReceived(Peer peer, ICommsCommand cmd) {
                            }
							public void loginOccured(Peer peer) {
							}
                        });

                        Thread thread = new Thread(net.jalrevan.security.framework.concurrent.ThreadGroup.getInstance(), server.peer);
                        thread.setName("Connection to proxy");
                        thread.setDaemon(true);
                        thread.start();

                        // The server is published to senders only after its listener and thread
                        // are in place. notifyAll then wakes any waiting sender.
                        synchronized(this) {
                            liveServers.add(server);
                            liveServersFromName.put(server.peer.getRemoteAddress().getHostAddress()+":"+server.peer.getRemotePort(), server);
                            notifyAll();
                        }
                    }
                    catch(Exception e) {
                    	// A refused connection or unknown host only logs a warning. The server is
                    	// retried on the next pass.
                    	cat.warn("Unable to connect to " + server.name+":"+server.port);
                    }
                }
            }
            try {Thread.sleep(30000);}catch(InterruptedException e) {}
        }
    }
}
