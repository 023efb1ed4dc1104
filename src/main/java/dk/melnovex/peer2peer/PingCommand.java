/*
 * Measures round-trip time. The send time travels to the other side and back with the command.
 */
package dk.melnovex.peer2peer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PingCommand extends AbstractCommand 
{
	/**
	 * Set when the command is built. After read it holds the sender's value, so the echoed reply
	 * keeps the original start.
	 */
	private long pingStart = System.currentTimeMillis();
	private transient long pingTime;

	public long getPingTime() {
		return pingTime;
	}
	
    @Override
	public void gotReply(Object userObject) {
        // Example: sent at 1000 ms and answered at 1042 ms gives 42.
        pingTime = System.currentTimeMillis() - pingStart;
    }
    

	@Override
	protected void readContents(ObjectInputStream in) throws IOException {
		pingStart = in.readLong();
	}
	
	@Override
	protected void writeContents(ObjectOutputStream out) throws IOException  {
		out.writeLong(pingStart);
	}
}
