/*
 * Carries a service-list request and its reply. writeContents sends a version int, then the
 * services array as a flag, a count and each Service in turn, then a flagged identity and
 * exception. readContents reads them back in that same order.
 */
package dk.melnovex.portalprotect.admin.cmd.client;

import dk.melnovex.peer2peer.AbstractCommand;
import dk.melnovex.portalprotect.admin.AdminClient;
import dk.melnovex.portalprotect.admin.AdminException;
import dk.melnovex.portalprotect.admin.Service;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ListServicesCommand extends AbstractCommand {

	/**
	 * The list of services.
	 */
	public Service[] services;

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

		if (in.readBoolean()) {
			// len comes from the writer's count. Zero gives an empty array, while a false flag
			// gives null.
			int len = in.readInt();
			services = new Service[len];
			for (int t = 0; t < len; t++) services[t] = (Service) in.readObject();
		}
		else services = null;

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

		out.writeBoolean(services != null);
		if (services != null) {
			out.writeInt(services.length);
			// Elements are written one by one, so a null Service inside the array comes back as
			// null.
			for (int t = 0; t < services.length; t++) out.writeObject(services[t]);
		}

		out.writeBoolean(identity != null);
		if (identity != null)
			out.writeObject(identity);

		out.writeBoolean(exception != null);
		if (exception != null)
			out.writeObject(exception);
	}

}
