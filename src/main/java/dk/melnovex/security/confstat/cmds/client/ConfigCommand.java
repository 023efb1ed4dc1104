/*
 * Carries a server's name, property table and optional system configuration text across the peer
 * link. writeContents always writes version 3. readContents reads versions 1 to 3: version 2 adds
 * a flag and a writeUTF string, and version 3 adds a flag, a byte count and UTF-8 bytes.
 */
package dk.melnovex.security.confstat.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

/**
 * Carries the configuration of a server
 */
public class ConfigCommand extends AbstractCommand {

	/**
	 * Starts as an empty table, but becomes null after reading a stream whose presence flag is
	 * false.
	 */
	public Properties properties = new Properties();

	private String serverName;

	private String systemConfiguration = null;

	public ConfigCommand() {
	}

	public ConfigCommand(String serverName) {
		this.serverName = serverName;
		this.properties = new Properties();
	}

	public ConfigCommand(String serverName, Properties properties) {
		this.serverName = serverName;
		this.properties = properties;
	}

	public Properties getProperties() {
		return this.properties;
	}

	public String getServerName() {
		return this.serverName;
	}

	protected void readContents(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int ver = in.readInt();

		this.serverName = in.readUTF();

		boolean propertiesPresent = in.readBoolean();
		this.properties = propertiesPresent ? (Properties) in.readObject() : null;

		if (ver >= 2) {
			boolean sysconfPresent = in.readBoolean();
			if (sysconfPresent)
				systemConfiguration = in.readUTF();
		}

		// When a stream fills both slots, the version 3 text replaces the version 2 text read just
		// above.
		if (ver >= 3) {
			boolean systemConfigurationPresent = in.readBoolean();
			if (systemConfigurationPresent) {
				int size = in.readInt();
				byte[] ba = new byte[size];
				in.readFully(ba);
				systemConfiguration = new String(ba, "UTF8");
			}
		}
	}

	/**
	 * serverName must be set before writing, since writeUTF rejects null; the default constructor
	 * leaves it null.
	 */
	protected void writeContents(ObjectOutputStream out) throws IOException {
		out.writeInt(3);		
		out.writeUTF(this.serverName);
		out.writeBoolean(this.properties != null);
		if (this.properties != null)
			out.writeObject(this.properties);

		out.writeBoolean(false); // version 2 configuration slot, always empty

		out.writeBoolean(systemConfiguration != null);
		if (systemConfiguration != null) {
			// The int length prefix lets the text exceed the 65535-byte limit that writeUTF
			// imposes.
			byte[] ba = systemConfiguration.getBytes("UTF8");

			out.writeInt(ba.length);
			out.write(ba);
		}

	}

	/**
	 * @return the system configuration
	 */
	public String getSystemConfiguration() {
		return systemConfiguration;
	}

	/**
	 * @param string
	 *            sets the system configuration
	 */
	public void setSystemConfiguration(String string) {
		systemConfiguration = string;
	}

}
