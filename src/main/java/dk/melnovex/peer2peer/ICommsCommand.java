package dk.melnovex.peer2peer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public interface ICommsCommand 
{
	/**
	 * Generates an ID specific for this command. The ID represents
	 * the request connection with the reply. A reply for the command
	 * will have the same ID.
	 */
	public abstract void generateRequestID();

	/**
	 * Returns true if this is a valid request object
	 * 
	 * @return true if this is a valid request object
	 */
	public abstract boolean isRequest();
	
	/**
	 * This method is called when a reply for this command is received
	 * 
	 * @param peer the inbound peer connection
	 * @param userObject the override object from the 'sendAndWait' method. 
	 * 			Will normally be null
	 */
	public abstract void processReply(Peer peer, Object userObject);

	/**
	 * Initialise this command from the input stream.
	 * 
	 * @param in
	 * @throws IOException
	 */
	public abstract void read(ObjectInputStream in) throws IOException, ClassNotFoundException;

	/**
	 * Sets the response ID for the command. This will also de-flag this
	 * command as not being a request
	 */
	public abstract void setResponseId(int id);

	/**
	 * Save this command to the output stream.
	 * 
	 * @param out
	 * @throws IOException
	 */
	public abstract void write(ObjectOutputStream out) throws IOException;

	/**
	 * Gets the timeout to be used when waiting for a reply to this command
	 * 
	 * @return
	 */
	public abstract long getTimeout(Peer peer);

	public int getRequestId();

}
