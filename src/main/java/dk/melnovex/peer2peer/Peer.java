package dk.melnovex.peer2peer;

import dk.melnovex.log.Logger;
import dk.melnovex.managed.service.client.ManagedService;
import dk.melnovex.security.utils.HexDump;
import dk.melnovex.security.utils.ItpByteArrayOutputStream;
import dk.melnovex.security.utils.OutOfMemoryErrorHandler;
import dk.melnovex.statistics.Statistics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.jalrevan.security.framework.concurrent.Executors;
import net.jalrevan.security.framework.concurrent.Semaphore;
import net.jalrevan.security.framework.configuration.ConfigurationParameterBuilder;
import net.jalrevan.security.framework.configuration.Duration;
import net.jalrevan.security.framework.configuration.IntegerConfigurationParameter;

import org.apache.log4j.NDC;

/**
 * Represents a peer connection. Essentially a peer connection is a
 * socket which is able to send/receive commands.
 */
public class Peer implements Runnable {
	private static final String loggerName = "PEER";

	private Socket socket;

	protected ILoginHandler loginHandler;
	protected List<PeerListener> listeners = new CopyOnWriteArrayList<PeerListener>();
	protected DataOutputStream dout = null;
	protected DataInputStream din = null;
	protected Object userObject;
	protected Hashtable<Integer, Object> outstandingRequests = new Hashtable<Integer, Object>();
	public int waitTimeout = 30000;
	public String name;
	public String remoteName;
	protected boolean isClosing = false;
	protected Statistics statistics;

	private Deflater compressor = new Deflater();
	private Inflater decompressor = new Inflater();

	private ItpByteArrayOutputStream write_bout;
	private ObjectOutputStream write_dout;

	private ResetAbleByteArrayInputStream read_bin;
	private ObjectInputStream read_din;

	public boolean doesRemoteSupportCompression;

	public Map<String, ICommsCommandHandler> commandMap = Collections.synchronizedMap(new HashMap<String, ICommsCommandHandler>());
	private String loginStatus;
	private String loginUserid;
	private Object loginCredentials;
	private boolean doPing = true;

	protected ClassLoader commandClassLoader = null;
	protected Map<String, Class> classCache = Collections.synchronizedMap(new HashMap<String, Class>());
	protected Set<String> badClasses = Collections.synchronizedSet(new HashSet<String>());

	/*
	 * Variable to store a cached version of toString. It is here to avoid
	 * blocking calls to get the string, and is updated when the local or
	 * remote name changes. It is read by toString.
	 */
	private String  cachedToString = "";

	private List<String> interestingCommandClassNames = Arrays.asList(
			"dk.melnovex.security.passticket.cmds.client.LogonCommand", 
			"dk.melnovex.security.passticket.cmds.internal.MirrorCommandHandler", 
			"dk.melnovex.security.passticket.cmds.internal.ResyncWithMirrorCommand", 
			"dk.melnovex.security.passticket.cmds.internal.ResyncWithMirrorLightCommand",
			"dk.melnovex.security.passticket.cmds.internal.UserChangedCommand");

	private static ExecutorService commandExecutor = Executors.newDirectHandoverThreadPool("peer.command.processor", 100, new Duration(2, TimeUnit.MINUTES), 1000);

	private static ExecutorService writerExecutor = Executors.newDirectHandoverThreadPool("peer.command.writer", 100, new Duration(2, TimeUnit.MINUTES), 1000);

	private Semaphore writerSemaphore = new Semaphore("Writer", 1);

	private static final IntegerConfigurationParameter MAX_UNCOMPRESSED_COMMAND_SIZE = ConfigurationParameterBuilder.getIntegerConfigurationParameter("peer.command.uncompressed.max.size", 128 * 1024 * 1024);
	private static final IntegerConfigurationParameter MAX_COMMAND_SIZE = ConfigurationParameterBuilder.getIntegerConfigurationParameter("peer.command.max.size", 32 * 1024 * 1024);


	static class WriteObject {
		byte[] buffer;
		boolean compressed;
		String cmdname;
		Peer peer;
	}

	class WriterTask implements Runnable {
		private WriteObject obj;
		public WriterTask(WriteObject obj) {
			this.obj = obj;
		}
		public void run() {
			if (!isConnected()) {
				return;
			}
			String originalThreadName = Thread.currentThread().getName();
			try {
				obj.peer.writerSemaphore.acquireUninterruptibly();
				Thread.currentThread().setName(name + " - writethread");
				long time = System.currentTimeMillis();
				try {
					synchronized(socket.getOutputStream()) {
						obj.peer.dout.writeInt(obj.buffer.length);
						obj.peer.dout.writeBoolean(obj.compressed);
						obj.peer.dout.write(obj.buffer);
						obj.peer.dout.flush();
					}
				} catch (IOException e) {
					fireErrorOccured(null, e);
					Logger.error(loggerName, "PEER10013", "Unable to transmit data, probably network error", "Exception sending command: " + (obj.cmdname == null?"Ping":obj.cmdname), e);
					close();
				} catch (OutOfMemoryError e) {
					OutOfMemoryErrorHandler.handlOutOfMemoryError(e);
					throw e;
				} finally {
					time = System.currentTimeMillis() - time;
					if (statistics != null) statistics.getTimer("Peer write to socket").add(time);
					if (time > 5000) {
						Logger.warn(loggerName, "PEER20001", "It took more than 5 seconds (" + time + " msecs) to write to peer: " + Peer.this.toString());
					}
				}
			} finally {
				obj.peer.writerSemaphore.release();
				Thread.currentThread().setName(originalThreadName);
			}
		}
	}

	/**
	 * Handler used for unsupported commands. In effect a void implementation.
	 */
	public static class DefaultCommandHandler implements ICommsCommandHandler {
		/**
		 * Empty implementation of execute, consuming the command without doing
		 * anything.
		 * 
		 * @param peer
		 *            the peer which sent the command.
		 * @param cmd
		 *            the command being executed.
		 * @return always true
		 */
		public boolean execute(Peer peer, ICommsCommand cmd, Object userObject) {
			if (Logger.isDebugEnabled(loggerName)) {
				Logger.debug(loggerName, "PEER40001","Request " + cmd.getClass().getName()
						+ " has no handler");
			}
			return true;
		}
	}

	/**
	 * Flag indicating whether this peer object is connected or not. True by
	 * default, and updated when the connection breaks down.
	 */
	private volatile boolean     connected = true;

	protected Peer() {
	}


	/**
	 * Creates a new instance of Peer
	 * @param socket    The underlying socket to communicate over.
	 */
	public Peer(String name, Socket socket, Object userObject, Statistics statistics) {
		this.socket = socket;
		this.userObject = userObject;
		this.statistics = statistics;

		try {
			din = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			dout = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

			write_bout = new ItpByteArrayOutputStream();
			write_bout.setGrowWith50Percent(true);
			write_dout = new ObjectOutputStream(write_bout);
			write_dout.flush();


			read_bin = new ResetAbleByteArrayInputStream(write_bout.toByteArray());
			read_din = new ObjectInputStream(read_bin);

			write_bout.reset();
			setName(name);
		} catch (Throwable t) {
			fireErrorOccured(null, t);
			Logger.error(loggerName, "PEER10001", "Internal error, contact support", "Died trying to create new ObjectInputStream", t);
		}
	}


	/**
	 * Update the value of the cachedToString (see further up)
	 */
	private void updateCachedToString() {
		cachedToString = "Peer " + getName() + "@" + getLocalAddress() + ":" + getLocalPort() +
			" connected to " + getRemoteName() + "@" + getRemoteAddress() + ":" + getRemotePort();
    }


	/**
	 * Registers a peer listener with this peer instance.
	 *
	 * @param listener  The listener to be registered.
	 */
	public void addPeerListener(PeerListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add (listener);
		}
	}

	/**
	 * Closes the peer connection.
	 */
	public void close() {
		if (Logger.isDebugEnabled(loggerName)) { 
			Logger.debug(loggerName, "PEER40002", "Closing peer connection");
		}
		isClosing = true;
		try {
			socket.close();
			din.close();
			dout.close();

		} catch (IOException e) {
		}

		setConnected(false);
        }


	/**
	 * compresses a buffer with the deflater
	 *
	 * @param barray - the uncompressed buffer to pack
	 *
	 * @return compressed buffer, or null if it is not compressed
	 */
	protected synchronized byte[] compress(byte barray[]) throws IOException
	{
		int ucLength = barray.length;

		if (ucLength < 32768 || !doesRemoteSupportCompression) return null;

		byte cArray[] = new byte[ucLength - 4];

		compressor.reset();
		compressor.setInput(barray, 0, ucLength);
		compressor.finish();

		// try to deflate the buffer into the compressed array
		// If data actually expands, we skip compression, by returning a null value
		int cLength = compressor.deflate(cArray, 0, ucLength - 4);

		if (cLength <= 0 || cLength >= (ucLength - 4)) return null;

		ByteArrayOutputStream b = new ItpByteArrayOutputStream(ucLength + 100) ;
		DataOutputStream d = new DataOutputStream(b) ;

		d.writeInt(ucLength);
		d.write(cArray, 0, cLength);
		d.flush();
		return b.toByteArray();
	}


	/**
	 * uncompresses a buffer that was compressed with compress
	 *
	 * @param barray - the compressed buffer to unpack
	 *
	 * @return uncompressed buffer
	 */
	protected synchronized byte[] decompress(byte barray[]) throws IOException
	{
		byte input[] = barray;
		ByteArrayInputStream b = new ByteArrayInputStream(input);
		DataInputStream d = new DataInputStream(b);
		int ucLength = d.readInt();

		if (ucLength < 0 || ucLength > MAX_UNCOMPRESSED_COMMAND_SIZE.get()) {
			Logger.error(loggerName, "PEER10008", "Either it is a network error, or another non-PP application (such as a telnet client) connected to this server", "Invalid uncompressed length [" + ucLength + "] received from peer " + socket.getInetAddress().getHostAddress());
			throw new IOException ("Invalid compressed length [" + ucLength + "] read from peer " + socket.getInetAddress().getHostAddress() + " expected between 0 and 32megs");
		}

		byte ucArray[] = new byte[ucLength];

		decompressor.reset();
		decompressor.setInput (input, 4, input.length - 4);

		int decompressedLength = 0;

		try {
			int timeout = 100;
			do {
				decompressedLength += decompressor.inflate (ucArray, decompressedLength, ucLength - decompressedLength);
			}  while (decompressedLength < ucLength && --timeout > 0);

			if (timeout <= 0) {
				throw new IOException("Decompress looped - data corrupted - expected length " + ucLength + ", got: " + decompressedLength);
			}
		} catch (DataFormatException e) {
			Logger.error(loggerName, "PEER10002", "Probably data or application error, see exception for details", "Failed to decompress request, length: " + (input.length - 4), e);
			throw new IOException (e.getMessage() + " cLength: " + (input.length - 4) + ", ucLength: " + ucLength);
		}

		if (ucLength != decompressedLength) {
			throw new IOException ("Decompressing to unexpected size - data corrupt! Expected: " + ucLength + ", got: " + decompressedLength);
		}

		return ucArray;
	}

	/**
	 * Dispatches an error notification to all registered listeners.
	 * 
	 * @param cmd comms command related to the error, may be null.
	 * @param t the exception that has occured.
	 */
	protected void fireErrorOccured(ICommsCommand cmd, Throwable t) {

		for (PeerListener listener : listeners) {
			listener.errorOccured(this, cmd, t);
		}
	}

	/**
	 * Dispatches a peer connection gone notification to all registered
	 * listeners.
	 * 
	 * @param t the exception defining the reason why the connection was gone.
	 */
	protected void firePeerConnectionGone(Throwable t) {
		setConnected(false);

		for (PeerListener listener : listeners) {
			listener.peerConnectionGone(this, t);
		}
	}

	/**
	 * Dispatches a request received notification to all registered listeners.
	 * 
	 * @param cmd the request being dispatched.
	 */
	protected void fireRequestReceived(ICommsCommand cmd) {
		for (PeerListener listener : listeners) {
			listener.requestReceived(this, cmd);
		}
	}

	/**
	 * Dispatches a response received notification to all registered listeners.
	 * 
	 * @param cmd the response being dispatched.
	 */
	protected void fireResponseReceived(ICommsCommand cmd) {
		for (PeerListener listener : listeners) {
			listener.responseReceived(this, cmd);
		}
	}

	/**
	 * Dispatches an occured login to all registered listeners.
	 */
	protected void fireLoginOccured() {
		for (PeerListener listener : listeners) {
			listener.loginOccured(this);
		}
	}

	/**
	 * Gets the name of the peer
	 * 
	 * @return the current local peer name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the remote name of the peer
	 * 
	 * @return the last read remote peer name
	 */
	public String getRemoteName() {
		return remoteName;
	}

	/**
	 * Gets the remote address of the peer.
	 * 
	 * @return the remote address of the peer.
	 */
	public InetAddress getRemoteAddress() {
		long t1 = System.currentTimeMillis();
		try {
			return socket.getInetAddress();
		} finally {
			t1 = System.currentTimeMillis() - t1;
			if (t1 > 5000) Logger.error(loggerName, "PEER10026", "Call to Socket.getInetAddress took more than 5 seconds, total time: " + t1 + " msecs.", "report this to support immediately !!!!");
		}
	}

	/**
	 * Gets the local address of the peer.
	 * 
	 * @return the local address of the peer.
	 */
	public InetAddress getLocalAddress() {
		long t1 = System.currentTimeMillis();
		try {
		return socket.getLocalAddress();
		} finally {
			t1 = System.currentTimeMillis() - t1;
			if (t1 > 5000) Logger.error(loggerName, "PEER10027", "Call to Socket.getLocalAddress took more than 5 seconds, total time: " + t1 + " msecs.", "report this to support immediately !!!!");
		}
	}

	/**
	 * Gets the remote port of the peer.
	 * 
	 * @return the remote port of the peer.
	 */
	public int getRemotePort() {
		long t1 = System.currentTimeMillis();
		try {
			return socket.getPort();
		} finally {
			t1 = System.currentTimeMillis() - t1;
			if (t1 > 5000) Logger.error(loggerName, "PEER10028", "Call to Socket.getPort took more than 5 seconds, total time: " + t1 + " msecs.", "report this to support immediately !!!!");
		}
	}

	/**
	 * Gets the local port of the peer.
	 * 
	 * @return the local port of the peer.
	 */
	public int getLocalPort() {
		long t1 = System.currentTimeMillis();
		try {
			return socket.getLocalPort();
		} finally {
			t1 = System.currentTimeMillis() - t1;
			if (t1 > 5000) Logger.error(loggerName, "PEER10029", "Call to Socket.getLocalPort took more than 5 seconds, total time: " + t1 + " msecs.", "report this to support immediately !!!!");
		}
	}



	/**
	 * Gets whether the peer is still connected or not.
	 * 
	 * @return true if the peer is still connected, false otherwise.
	 */
	public synchronized boolean isConnected() {
		return connected;
	}

	/**
	 * Sets whether the peer is connected or not.
	 * 
	 * @param value true if the peer is connected, false otherwise.
	 */
	private synchronized void setConnected(boolean value) {
		this.connected = value;
	}

	/**
	 * Gets a server command handler for a given client comms command.
	 * 
	 * @param cmd the command from the client.
	 * @return the server command handler for the given command.
	 */
	private ICommsCommandHandler mapToServerCmd(ICommsCommand cmd) {
		String name = cmd.getClass().getName();

		
		ICommsCommandHandler srvcmd = commandMap.get(name);
		if (srvcmd != null) {
			return srvcmd;
		}

		try {
			Class clazz;
			try { 
				clazz = loadClass(name + "Handler");
			} catch (ClassNotFoundException e) {
				int dotIdx = name.lastIndexOf('.');
				String className = name.substring(dotIdx+1);
				String pkgName = name.substring(0, dotIdx);
				int idx = pkgName.lastIndexOf('.');
				String endPkgname = pkgName.substring(idx+1);
				String newName;
				if (endPkgname.equals("server")) {
					newName = pkgName.substring(0, idx+1) + "client." + className + "Handler";
				} else { 
					newName = pkgName.substring(0, idx+1) + "server." + className + "Handler";
				}

				if (commandClassLoader != null) {
					clazz = Class.forName(newName, true, commandClassLoader);
				} else {
					clazz = Class.forName(newName);
				}

			}



			srvcmd = (ICommsCommandHandler) clazz.newInstance();
			if (Logger.isDebugEnabled(loggerName)) { 
				Logger.debug(loggerName, "PEER40003", "Loaded command handler class "
						+ srvcmd.getClass().getName());
			}
		} catch (OutOfMemoryError e) {
			OutOfMemoryErrorHandler.handlOutOfMemoryError(e);
			throw e;
		} catch (Throwable t) {
			Logger.error(loggerName, "PEER10014", "Unable to locate a class, probably a programming or configuration error", "Error looking up command " + name +", using default handler", t);
			srvcmd = new DefaultCommandHandler();
		}

		commandMap.put(name, srvcmd);
		return srvcmd;
	}

	/**
	 * Processes a comms command received from the remote peer. If the command
	 * is a request, then the related handler is executed and if a result should
	 * be returned a reply command is written through the socket upon
	 * completion. If the command is a reply, then the command will be matched
	 * against the awaiting request to support the send and wait mechanism.
	 * 
	 * @param cmd the command that has to be processed.
	 * @param t1 the time in milli seconds where the command reading
	 *               process was started.
	 */
	void processCommand(ICommsCommand cmd, long t1)  {
		long t2 = System.currentTimeMillis();
		fireRequestReceived(cmd);
		if (cmd.isRequest()) {
			boolean writeResponse = false;
			try {
				ICommsCommandHandler srvCmd = mapToServerCmd(cmd);
				writeResponse = srvCmd.execute(this, cmd, userObject);
				cmd.setResponseId(cmd.getRequestId());
			} catch (Throwable t) {
				Logger.error(loggerName, "PEER10003", "Unable to execute request, probably application error, see exception for details", "Exception processing request", t);
				fireErrorOccured(cmd, t);
			}

			if (writeResponse) {
				try {
					synchronized (this) {
						write(dout, cmd);
					}
				} catch (IOException e) {
					Logger.warn(loggerName, "PEER20002", "Unable to write response to client, cmd: " + cmd.getClass().getName(), e);
					fireErrorOccured(cmd, e);
				}
			}
			
			if (statistics != null) {
				statistics.getTimer("Peer execute request").add(System.currentTimeMillis()-t2);
				statistics.getTimer("Peer execute request incl. thread").add(System.currentTimeMillis()-t1);
			}
		} else {
			try {
				cmd.processReply(this, userObject);
			} catch (Throwable t) {
				Logger.error(loggerName, "PEER10004", "Unable to execute request, probably application error, see exception for details", "Exception processing reply", t);
				fireErrorOccured(cmd, t);
			}

			Integer id = cmd.getRequestId();
			Object syncObject = outstandingRequests.get(id);
			if (syncObject != null) {
				outstandingRequests.put(id, cmd);

				synchronized (syncObject) {
					syncObject.notify();
				}
			}
			
			if (statistics != null) statistics.getTimer("Peer execute response").add(System.currentTimeMillis()-t1);
			fireResponseReceived(cmd);
		}
	}

	/**
	 * Reads a command from the data input stream.
	 * 
	 * @param din the data input stream to read from.
	 * @return the read command.
	 */
	private ICommsCommand read(DataInputStream din) throws IOException {
		

		String className = null;
		int length = -1;
		boolean compressed = false;
		byte[] bytes;
		synchronized (this.socket.getInputStream()) {
			length = din.readInt();
			compressed = din.readBoolean();

			if (length < 0 || length > MAX_COMMAND_SIZE.get()) {
				Logger.error(loggerName, "PEER10005", "Either it is a network error, or another non-PP application (such as a telnet client) connected to this server", "Invalid command length [" + length + "] read from peer " + socket.getInetAddress().getHostAddress());
				throw new IOException ("Invalid command length [" + length + "] read from peer " + socket.getInetAddress().getHostAddress() + " expected between 0 and 32megs");
			}

			bytes = new byte[length];
			din.readFully(bytes);
		}
		
		if (statistics != null) statistics.getTimer("Peer read blocksize").add(length);

		if (compressed) {
			bytes = decompress(bytes);
		}

		read_bin.setBuffer(bytes, 0, bytes.length);

		try {
			className = read_din.readUTF();
			
			if (className.equals("---Ping---")) {
				return null;
			}


			Class clazz = loadClass(className);
			if (!ICommsCommand.class.isAssignableFrom(clazz)) {
				throw new IOException("Not a command class: " + className);
			}

			ICommsCommand cmd = (ICommsCommand) clazz.newInstance();
			cmd.read(read_din);
			
			int leftover = read_din.available();
			if (leftover > 0) {
				if (Logger.isDebugEnabled(loggerName)) { 
					Logger.debug(loggerName, "PEER40004", "Extra bytes not read by command: " + className + "[" + leftover + " bytes]");
				}
				for (int i = 0; i < leftover; i++) read_din.read();
			}
			if (statistics != null) {
				if (interestingCommandClassNames.contains(cmd.getClass().getName())) { 
					statistics.getTimer(cmd.getClass().getName() + " read size").add(length);
				}
			} 
			return cmd;
		} catch (OutOfMemoryError e) {
			OutOfMemoryErrorHandler.handlOutOfMemoryError(e);
			throw e;
		} catch (Throwable t) {
			Logger.error(loggerName, "PEER10006", "Usually caused by conflicting versions of client and server software", "Unable to read command object for command [" + className + "] - block size: " + bytes.length, t);
			if (bytes != null)  Logger.error(loggerName, "PEER10007", "Detailed info related to PEER00006","Bytes in hex<pre>\r\n" + HexDump.xdump(bytes) + "</pre>");
			throw new IOException("Unable to read command object: " + t);
		} 
	}

	/**
	 * Removes a peer listener from the peer instance.
	 *
	 * @param listener The listener to remove.
	 */
	public void removePeerListener(PeerListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Runs the peer connection, awaiting new commands to be read from the
	 * socket and dispatch those commands.
	 */
	public void run() {
		long lastCommandReceived = System.currentTimeMillis();
		long lastPing = System.currentTimeMillis();

		try {
			if (doPing) {
				socket.setSoTimeout(10000);
			}

			socket.setTcpNoDelay(true); // disable nagle's algorithm
		} catch (Throwable t) {
			Logger.warn(loggerName, "PEER20003", "Exception setting nodelay or timeout on peer socket", t);
		}

		while (true) {
			long time = System.currentTimeMillis();
			try {
				final ICommsCommand cmd = read(din);

				lastCommandReceived = System.currentTimeMillis();

				if (doPing && (lastCommandReceived - lastPing) > 15000) {
					try {
						synchronized (this) {
							lastPing = System.currentTimeMillis();
							writePing(dout);
						}
					} catch (Throwable e1) {
						// sorry if we have an error while pinging, we will get it on the read in a moment
					}
				}


				if (cmd != null) {
					final Statistics statistics = ManagedService.statsThreadLocal.get();
					final long commandStartTimestamp = lastCommandReceived;

					commandExecutor.submit(new Runnable() {
						public void run() {
							String originalThreadName = Thread.currentThread().getName();
							Thread.currentThread().setName(name + " Command processor, cmd: " + cmd.getClass());
							ManagedService.statsThreadLocal.set(statistics);
							
							long ts = System.currentTimeMillis();
							boolean isRequest = cmd.isRequest();
							try {
								processCommand(cmd, commandStartTimestamp);
								if (statistics != null)  statistics.getTimer("Process Command " + (isRequest?"Request":"Response") + ": " + cmd.getClass().getName()).add(System.currentTimeMillis()-ts);
							} catch (Throwable t) {
								Logger.error(loggerName, "PEER10009", "Exception while processing command, usually application error, see exception for details", "Exception processing command", t);
								
								if (statistics != null)  statistics.getTimer("Process Command " + (isRequest?"Request":"Response") + ": " + cmd.getClass().getName() + " -- Errors").add(System.currentTimeMillis()-ts);
							} finally {
								Thread.currentThread().setName(originalThreadName);
								NDC.remove();
							}
						}
					});
				}
			} catch (InterruptedIOException e1) {
				if (doPing) {
					if (System.currentTimeMillis() - lastCommandReceived > 60000) {
						Logger.error(loggerName, "PEER10021", "Ping timeout - probably network error", "No data received for 60 seconds, remote must be dead - peer: " + this.toString(), e1);
						try {
							socket.close();
						} catch (IOException e2) {
						}
						this.firePeerConnectionGone(e1);
						break;
					} 
					else {
						try {
							synchronized (this) {
								lastPing = System.currentTimeMillis();
								writePing(dout);
							}
						} catch (Throwable t) {
							Logger.error(loggerName, "PEER10020", "Server closed connection, or network error", "Error pinging remote peer - peer:  " + this.toString(), e1);

							try {
								socket.close();
							} catch (IOException e2) {
							}

							try {
								this.firePeerConnectionGone(e1);
							} catch (Throwable t1) {
								Logger.error(loggerName, "PEER10024", "Internal error", "Exception informing program about peer connection gone after ping failure - peer: " + this.toString(), t1);
							}

							break;
						}

					}
				}
			} catch (IOException e1) {
				try {
					String error = e1.toString();

					if (!(e1 instanceof EOFException) && error.indexOf("socket closed") < 0 && error.indexOf("onnection reset") < 0) {
						if (!isClosing) {
							fireErrorOccured(null, e1);
							Logger.error(loggerName, "PEER10011", "Server closed connection, or network error", "Error reading command object: ", e1);
						}
					} else {
						if (Logger.isDebugEnabled(loggerName)) { 
							Logger.debug(loggerName, "PEER40005", "Error reading command object, socket closed at the other end after waiting " + (System.currentTimeMillis() - time) + " ms.");
						}
					}

					try {
						socket.close();
					} catch (IOException e2) {
					}

					// Marked closed before the waiters are woken, so a call that has not started
					// waiting yet does not wait for its timeout.
					setConnected(false);
					Hashtable ht = (Hashtable) outstandingRequests.clone();
					for (Object o: ht.values()) {
						
						synchronized (o) {
							o.notify();
						}
					}
				} catch (Throwable t) {
					Logger.error(loggerName, "PEER10022", "Error handling connection close", "Exception cleaning up after IOException in Peer read", t);
				}
				try {
					firePeerConnectionGone(e1);
				} 
				catch (Throwable t) {
					Logger.error(loggerName, "PEER10023", "Internal error", "Exception informing program about peer connection gone", t);
				}
				break;
			} catch (OutOfMemoryError e1) {
				OutOfMemoryErrorHandler.handlOutOfMemoryError(e1);
				throw e1;
			} catch (Throwable t) {
				fireErrorOccured(null, t);
				Logger.error(loggerName, "PEER10012", "Application or network error, see exception for details", "Error reading/processing/writing command object: ", t);

				// wait a bit, and try again
				try { 
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					// intentionally left blank
				}
			}
		}
	}

	/**
	 * Sends a comms command to the remote peer.
	 * 
	 * @param cmd the comms command to be sent.
	 * @throws IOException indicates that the command could not be sent.
	 */
	public void send(ICommsCommand cmd) throws IOException {
		if (cmd.getRequestId() == -1) {
			cmd.generateRequestID();
		}
		if (Logger.isDebugEnabled(loggerName)) { 
			Logger.debug(loggerName, "PEER40006", "Sending command " + cmd.getClass().getName());
		}
		try {
			synchronized (this) {
				write(dout, cmd);
			}
		} catch (IOException e) {
			fireErrorOccured(null, e);
			Logger.error(loggerName, "PEER10031", "Unable to transmit data, probably network error", "Exception sending command: " + cmd.getClass().getName(), e);
			close();

			throw e;
		}
	}

	/**
	 * Sends a command and waits for the given timeout until a result is
	 * received - if not within the timeout window an IOException will be
	 * thrown.
	 * 
	 * @param cmd the command to be sent.
	 * @return the reply from the remote peer.
	 * @throws IOException indicates that the command could not be written, or
	 * the operation timed out.
	 */
	public ICommsCommand sendAndWait(ICommsCommand cmd) throws IOException {
		int rid = cmd.getRequestId();
		if (rid == -1) {
			cmd.generateRequestID();
			rid = cmd.getRequestId();
		}
		Integer id = Integer.valueOf(rid);
	
		Object syncObject = new Object();
		Hashtable<Integer, Object> ht = outstandingRequests;
		ht.put(id, syncObject);

		long t1 = System.currentTimeMillis();
		send(cmd);

		try {
			Thread.yield();
			Object result;
			synchronized (syncObject) {
				result = ht.get(id);

				if (!(result instanceof ICommsCommand) && isConnected()) {
					syncObject.wait(cmd.getTimeout(this));
					result = ht.get(id);
				} 
			}

			ht.remove(id);

			if (!(result instanceof ICommsCommand)) {

				IOException e;
				if (isConnected()) {
					e = new IOException("Timeout while waiting for reply from server (after " + (System.currentTimeMillis() - t1) + " msecs.)");
				} else {
					e = new IOException("Connection closed while waiting for reply from server (after " + (System.currentTimeMillis() - t1) + " msecs.)");
				}
				fireErrorOccured(cmd, e);
				
				throw e;
			}

			if (statistics != null)  statistics.getTimer("Peer send and wait for response").add(System.currentTimeMillis() -t1);
			cmd = (dk.melnovex.peer2peer.ICommsCommand) result;
		} catch (InterruptedException e) {
			if (statistics != null)  statistics.getTimer("Peer sendAndWait timeout").add(System.currentTimeMillis() -t1);
			ht.remove(id);
			Thread.currentThread().interrupt();
			fireErrorOccured(cmd, e);
			throw new IOException("Timed out waiting for reply from server (after " + (System.currentTimeMillis() - t1) + " msecs.)");
		}

		return cmd;
	}

	/**
	 * Sets the local name of the peer, sending an identification command to the
	 * remote peer.
	 * 
	 * @param newName the new local name of the peer.
	 * @throws IOException in case of errors sending the identification command
	 * to the remote peer.
	 */
	public void setName(String newName) throws IOException {
		IdentifyPeerCommand cmd = new IdentifyPeerCommand(newName, true);
		send(cmd);

		this.name = newName;
		updateCachedToString();
	}

	/**
	 * Sets the remote name of the peer - normally from the identity peer
	 * command.
	 * 
	 * @param newRemoteName the remote name of the peer.
	 */
	public void setRemoteName(String newRemoteName) {
		this.remoteName = newRemoteName;
		updateCachedToString();
	}

	public String toString() {
		return cachedToString;

	}

	/**
	 * Writes the given object (command) to the given data output stream.
	 * 
	 * @param outStream the stream to write the object (or command) through.
	 * @param obj the command to be written.
	 * @throws IOException in case of communication errors - write as well as
	 * flush.
	 */
	private void write(DataOutputStream outStream, ICommsCommand obj) throws IOException {
		write_bout.reset();
		write_dout.reset();

		write_dout.writeUTF(obj.getClass().getName());

		obj.write(write_dout);

		write_dout.flush();

		byte[] bytes = write_bout.toByteArray();

		byte[] compressedBytes = compress(bytes);
		
		WriteObject wo = new WriteObject();
		wo.cmdname = obj.getClass().getName();
		wo.peer = this;

		if (compressedBytes != null) {
			if (statistics != null) { 
				statistics.getTimer("Peer write blocksize").add(compressedBytes.length);
				if (interestingCommandClassNames.contains(obj.getClass().getName())) {
					statistics.getTimer(obj.getClass().getName() + " write size").add(compressedBytes.length);
				}
			}
			
			wo.buffer = compressedBytes;
			wo.compressed = true;
		} else {
			if (statistics != null) { 
				statistics.getTimer("Peer write blocksize").add(bytes.length);
				if (interestingCommandClassNames.contains(obj.getClass().getName())) {
					statistics.getTimer(obj.getClass().getName() + " write size").add(bytes.length);
				}

			}
			wo.buffer = bytes;
			wo.compressed = false;
		}

		writerExecutor.submit(new WriterTask(wo));
	}

	private void writePing(DataOutputStream outStream) throws IOException {
		write_bout.reset();
		write_dout.reset();

		write_dout.writeUTF("---Ping---");

		write_dout.flush();

		byte[] bytes = write_bout.toByteArray();

		WriteObject wo = new WriteObject();
		wo.buffer = bytes;
		wo.compressed = false;
		wo.peer = this;

		writerExecutor.submit(new WriterTask(wo));
	}

	/**
	 * returns the userid the peer has logged in as (or null)
	 */
	public String getLoginUserid() {
		return loginUserid;
	}

	/**
	 * sets the userid for the login
	 */
	public void setLoginUserid(String id) {
		loginUserid = id;
	}

	/**
	 * returns the login status (or null)
	 */
	public String getLoginStatus() {
		return loginStatus;
	}

	/**
	 * returns the credentials the server has logged in with
	 */
	public Object getLoginCredentials() {
		return loginCredentials;
	}

	/**
	 * sets a login handler, which will be called when login information is set
	 */
	public void setLoginHandler (ILoginHandler handler) {
		loginHandler = handler;
	}

	/**
	 * Sets the login information - and throws an exception if the login handler
	 * (if any) refuses the login.
	 * 
	 * @param userid the server user id.
	 * @param credentials the server credentials.
	 * @throws LoginException if the login handler failed to accept the server.
	 */
	void setLoginInformation (String userid, Object credentials) throws LoginException {
		this.loginUserid = userid;
		this.loginCredentials = credentials;

		if (loginHandler != null) {
			loginHandler.login(this, userid, credentials);
		}
		
		fireLoginOccured();
	}

	/**
	 * Logs in to a remote server using sendAndWait, sending it this peers
	 * UserId.
	 * 
	 * @param userid the userid (Client login name).
	 * @param credentials the credentials of the peer.
	 * @throws IOException if the operation times out.
	 * @throws LoginException if the server refuses the login credentials
	 * offered by this peer.
	 * 
	 */
	public void login(String userid, Object credentials) throws IOException, LoginException {
		LoginCommand cmd = (LoginCommand) sendAndWait(new LoginCommand(userid, credentials));

		if (cmd.reason.length() > 0) {
			throw new LoginException (cmd.reason);
		}

		this.loginUserid = userid;
	}

	/**
	 * allow setting a custom user object associated with this peer, for
	 * example an Object containing more login information about the
	 * authenticated user on the other side of this peer connection
	 */
	public Object setUserObject(Object userobj) {
		Object tmp = userObject;
		userObject = userobj;
		return tmp;
	}


	/**
	 * gets the user object previously set with setUserObject.
	 */
	public Object getUserObject() {
		return userObject;
	}

	public void setTimeout(int timeout) {
		waitTimeout = timeout;
	}

	public int getTimeout() {
		return waitTimeout;
	}

	public void setPingEnabled(boolean ping) {
		doPing = ping;
	}

	public void setCommandClassloader(ClassLoader cl) {
		commandClassLoader = cl;
	}

	private Class loadClass(String name) throws ClassNotFoundException {
		if (badClasses.contains(name)) {
			throw new ClassNotFoundException("Class " + name + " not found.");
		}

		Class clazz = classCache.get(name);
		if (clazz != null) {
			return clazz;
		}

		try {
			if (commandClassLoader != null) {
				clazz = Class.forName(name, false, commandClassLoader);
			} else {
				clazz = Class.forName(name, false, Peer.class.getClassLoader());
			}
		} catch (ClassNotFoundException e) {
			badClasses.add (name);
			throw e;
		}
		classCache.put(name, clazz);
		return clazz;
	}

    public Statistics getStatistics() {
        return statistics;
    }

}
