/*
 * Carries the sender's peer name and whether it supports compression. Its body follows the
 * AbstractCommand header as a version int, a UTF name and a boolean.
 */
package dk.melnovex.peer2peer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class IdentifyPeerCommand extends AbstractCommand 
{
	public String peerName;
	public boolean isCompressionSupported;
	
	public IdentifyPeerCommand() {
	}
	
	public IdentifyPeerCommand(String name, boolean compression) {
		this.peerName = name;
		this.isCompressionSupported = compression;
	}

	public boolean isCompressionSupported() {
		return isCompressionSupported;
	}

	@Override
	protected void readContents(ObjectInputStream in) throws IOException {
		// Skips the body version that writeContents writes as 1; the value is not checked.
		in.readInt(); // version, not used
		peerName = in.readUTF();
		isCompressionSupported = in.readBoolean();
	}

	@Override
	protected void writeContents(ObjectOutputStream out) throws IOException {
		out.writeInt(1);
		// writeUTF throws NullPointerException when peerName is null, so the no-argument
		// constructor needs peerName set before writing.
		out.writeUTF(peerName);
		out.writeBoolean(isCompressionSupported);
	}
}
