/*
 * Carries the request for all configuration server entries and its reply. writeContents sends a
 * version int and then, for servers, identity and exception in that order, a presence flag
 * followed by the object when it is non-null. readContents consumes exactly that sequence.
 */
package dk.melnovex.portalprotect.admin.cmd.client;

import dk.melnovex.peer2peer.AbstractCommand;
import dk.melnovex.portalprotect.admin.AdminClient;
import dk.melnovex.portalprotect.admin.AdminException;
import dk.melnovex.portalprotect.admin.config.ServerEntry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class GetConfigurationCommand extends AbstractCommand {

	/**
	 * The configuration server entries.
	 */
	public ServerEntry[] servers;

	/**
	 * The caller identity.
	 */
	public AdminClient.Identity identity;

	/**
	 * The exception, if any.
	 */
	public AdminException exception;

	protected void readContents(ObjectInputStream in) throws IOException, ClassNotFoundException {
		/* int version = */
		in.readInt();

		// Each flag decides whether an object follows. A false flag sets the field to null rather
		// than leaving it unchanged.
		if (in.readBoolean())
			servers = (ServerEntry[]) in.readObject();
		else
			servers = null;

		if (in.readBoolean())
			identity = (AdminClient.Identity) in.readObject();
		else
			identity = null;

		if (in.readBoolean())
			exception = (AdminException) in.readObject();
		else
			exception = null;
	}

	protected void writeContents(ObjectOutputStream out) throws IOException {
		out.writeInt(1); // version

		out.writeBoolean(servers != null);
		if (servers != null)
			out.writeObject(servers);

		out.writeBoolean(identity != null);
		if (identity != null)
			out.writeObject(identity);

		out.writeBoolean(exception != null);
		if (exception != null)
			out.writeObject(exception);
	}

}
