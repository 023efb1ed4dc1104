/*
 * Carries a server name with an optional Properties table and an optional configuration string
 * between peers. writeContents always writes version 2: the name, a presence flag and the table,
 * then a presence flag and the string. readContents also accepts version 1 streams, which stop
 * after the table and leave config null.
 */
package dk.melnovex.security.confstat.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

/**
 * 
 * Message sent when a configuration value has been changed
 */
public class ConfigChangedCommand extends AbstractCommand {

	public String serverName = null;

	public Properties props = null;

	public String config = null;

	public ConfigChangedCommand() {

	}

	public ConfigChangedCommand(String serverName, Properties props, String config) {
		
		this.serverName = serverName;
		this.props = props;
		this.config = config;
	}

	protected void readContents(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int ver = in.readInt();

		if (ver >= 1) {
			serverName = in.readUTF();

			boolean propertiesPresent = in.readBoolean();

			if (propertiesPresent) {
				props = (Properties) in.readObject();
			}
		}

		if (ver >= 2) {
			boolean configPresent = in.readBoolean();

			if (configPresent) {
				config = in.readUTF();
			}
		}
	}

	protected void writeContents(ObjectOutputStream out) throws IOException {
		out.writeInt(2);
		// writeUTF needs a non-null serverName and limits the encoded name, like config below, to
		// 65535 bytes.
		out.writeUTF(serverName);

		out.writeBoolean(props != null);
		if (props != null) {
			out.writeObject(props);
		}

		out.writeBoolean(config != null);
		if (config != null) {
			out.writeUTF(config);
		}
	}

}
