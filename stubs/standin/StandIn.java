/*
 * Stand-in for the configuration server and the session controller of the product, which are not
 * in this repository. One process plays both: it listens on a loopback port, wraps each accepted
 * socket in the project's own dk.melnovex.peer2peer.Peer and answers the project's own command
 * classes with handlers registered in the peer's commandMap. What it serves comes from one data
 * file (stubs/standin.properties) and from the sessions it keeps in memory. Its own configuration,
 * config.StandIn.* of the data file, goes to the ConfigurationRegistry, as a managed service's does.
 *
 * Start: java standin.StandIn [port [data file]] (defaults 21233 and stubs/standin.properties).
 */
package standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import dk.melnovex.peer2peer.ICommsCommand;
import dk.melnovex.peer2peer.Peer;
import dk.melnovex.security.passticket.PTException;
import net.jalrevan.security.framework.configuration.ConfigurationRegistry;

public class StandIn implements Runnable {
	public static final int DEFAULT_PORT = 21233;
	public static final String DEFAULT_DATA = "stubs/standin.properties";

	/** A handler for one command class; true sends the filled command back as the reply. */
	interface Handler<C> {
		boolean handle(Peer peer, C cmd) throws Exception;
	}

	final Properties data = new Properties();
	final List<Peer> peers = new CopyOnWriteArrayList<Peer>();
	private final ServerSocket serverSocket;
	final SessionController sessions;
	final ConfigServer config;

	public StandIn(int port, String dataFile) throws IOException {
		InputStream in = new FileInputStream(dataFile);
		try {
			data.load(in);
		} finally {
			in.close();
		}
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		sessions = new SessionController(this);
		config = new ConfigServer(this);
		Properties own = config.configuration("StandIn");
		if (own != null)
			ConfigurationRegistry.getInstance().configUpdated("StandIn", own);
	}

	/** Starts a stand-in on the port (0 picks a free one) in a daemon thread. */
	public static StandIn start(int port, String dataFile) throws IOException {
		return start(port, dataFile, true);
	}

	private static StandIn start(int port, String dataFile, boolean daemon) throws IOException {
		StandIn standIn = new StandIn(port, dataFile);
		Thread t = new Thread(standIn, "stand-in on port " + standIn.getPort());
		t.setDaemon(daemon);
		t.start();
		return standIn;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** A value of the data file; "${port}" in it stands for the port the stand-in listens on. */
	String get(String key) {
		String value = data.getProperty(key);
		return value == null ? null : value.replace("${port}", String.valueOf(getPort()));
	}

	String get(String key, String defaultValue) {
		String value = get(key);
		return value == null ? defaultValue : value;
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Peer peer = new Peer("StandIn", socket, null, null);
				sessions.register(peer);
				config.register(peer);
				peers.add(peer);
				Thread t = new Thread(peer, "stand-in " + peer);
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!serverSocket.isClosed())
					e.printStackTrace();
			}
		}
	}

	/** Stops listening and closes every connection. */
	public void close() throws IOException {
		serverSocket.close();
		for (Peer peer : peers)
			peer.close();
		peers.clear();
	}

	static <C extends ICommsCommand> void on(Peer peer, final Class<C> type, final Handler<C> handler) {
		peer.commandMap.put(type.getName(), (p, cmd, userObject) -> {
			try {
				return handler.handle(p, type.cast(cmd));
			} catch (Exception e) {
				return refuse(cmd, e);
			}
		});
	}

	/** Sends back a command its handler failed on, the failure as its exception, so the caller is answered. */
	static boolean refuse(ICommsCommand cmd, Exception e) {
		try {
			Field field = cmd.getClass().getDeclaredField("exception");
			field.setAccessible(true);
			field.set(cmd, e instanceof PTException ? e : new PTException(e.toString()));
			return true;
		} catch (ReflectiveOperationException | IllegalArgumentException noException) {
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		StandIn standIn = start(port, args.length > 1 ? args[1] : DEFAULT_DATA, false);
		System.out.println("stand-in configuration server and session controller on 127.0.0.1:" + standIn.getPort());
		System.out.println(Console.HELP);
		Console commands = new Console(standIn, System.out);
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null) {
			if (line.trim().equals("exit"))
				System.exit(0);
			try {
				if (!line.trim().isEmpty())
					commands.execute(line);
			} catch (Exception e) {
				System.out.println(e);
			}
		}
	}
}
