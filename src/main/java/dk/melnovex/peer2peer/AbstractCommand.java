package dk.melnovex.peer2peer;

import dk.melnovex.log.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class AbstractCommand implements ICommsCommand 
{
	private static final String loggerName = "PEER";
	protected int requestID = -1;
	protected int responseID;
	protected boolean isRequest;
	protected static int requestCounter = 0;
	protected transient Peer currentPeer;

	/**
	 * Generates a request ID for the command.
	 * The current time is shifted left by 8 bits and a rolling
	 * counter (0-255) is added to the low bits.
	 */
	public void generateRequestID() {
		isRequest = true;
		synchronized(AbstractCommand.class) {
			requestID = (int)System.currentTimeMillis();
			requestID <<= 8;
			requestID += requestCounter++;
			if(requestCounter > 255) {
				requestCounter = 0;
			}
		}
	}

	/**
	 * Override this method for receiving replies.
	 * 
	 * @param userObject
	 */
	public void gotReply(Object userObject) {
	}

	/**
	 * @see dk.melnovex.peer2peer.ICommsCommand#isRequest()
	 */
	public boolean isRequest() {
		return isRequest;
	}

	/**
	 * This method is called when a reply for this command is received
	 * 
	 * @param peer the inbound peer connection
	 * @param userObject the override object from the 'sendAndWait' method. 
	 * 			Will normally be null
	 */
	public void processReply(Peer peer, Object userObject) {
		this.currentPeer = peer;
		if (Logger.isDebugEnabled(loggerName)) {
			Logger.debug(loggerName, "PEER40008",
					"Processing reply: " + this.getClass().getName());
		}
		gotReply(userObject);
		if (Logger.isDebugEnabled(loggerName)) {
			Logger.debug(loggerName, "PEER40009",
					"Reply processed: " + this.getClass().getName());
		}
	}

	/**
	 * Initialise this command from the input stream.
	 * 
	 * @param in
	 * @throws IOException
	 */
	public void read(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.readInt(); // version, not used
		requestID = in.readInt();
		responseID = in.readInt();
		isRequest = in.readBoolean();
		readContents(in);
	}
	
	/**
	 * Override to initialise the command from the input stream.
	 * 
	 * @param in
	 * @throws IOException
	 */
	protected abstract void readContents(ObjectInputStream in) throws IOException, ClassNotFoundException;


	public void setResponseId(int id) {
		responseID = id;
		isRequest = false;
	}

	/**
	 * Save this command to the output stream.
	 * 
	 * @param out
	 * @throws IOException
	 */
	public void write(ObjectOutputStream out) throws IOException {
		out.writeInt(1);
		out.writeInt(requestID);
		out.writeInt(responseID);
		out.writeBoolean(isRequest);
		writeContents(out);
	}
	
	/**
	 * Override to write the command to the output stream.
	 * 
	 * @param out
	 * @throws IOException
	 */
	protected abstract void writeContents(ObjectOutputStream out) throws IOException;

	/**
	 * Gets the timeout to be used when waiting for a reply to this command
	 * 
	 * @return
	 */
	public long getTimeout(Peer peer) {
		return peer.getTimeout();
	}

	public int getRequestId() {
		return requestID;
	}
}
