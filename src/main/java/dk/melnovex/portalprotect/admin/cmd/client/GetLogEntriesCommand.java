/*
 * Carries a log-entry request and its reply. The caller names a log server and may pass the last
 * event it already holds, and the reply fills logRecords. The records go as a count followed by
 * one object per event rather than as one array object. The wire order is logRecords, lastRecord,
 * serverName, identity and exception, and readContents must follow it exactly.
 */
package dk.melnovex.portalprotect.admin.cmd.client;

import dk.melnovex.peer2peer.AbstractCommand;
import dk.melnovex.portalprotect.admin.AdminClient;
import dk.melnovex.portalprotect.admin.AdminException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.spi.LoggingEvent;

public class GetLogEntriesCommand extends AbstractCommand {

	/**
	 * The name of the log server.
	 */
	public String serverName = "logserver1";

	/**
	 * The last log record.
	 */
	public LoggingEvent lastRecord;

	/**
	 * The log records.
	 */
	public LoggingEvent[] logRecords;

	/**
	 * The caller identity.
	 */
	public AdminClient.Identity identity;

	/**
	 * The exception, if any.
	 */
	public AdminException exception;

	/**
	 * Leaves serverName at its default of logserver1 and lastRecord null.
	 */
	public GetLogEntriesCommand() {
	}

	public GetLogEntriesCommand(String serverName, LoggingEvent lastRecord) {
		this.serverName = serverName;
		this.lastRecord = lastRecord;
	}

	protected void readContents(ObjectInputStream in) throws IOException, ClassNotFoundException {
		/* int version = */
		in.readInt();

		if (in.readBoolean()) {
			// The count written by writeContents sizes the array. A count of zero gives an empty
			// array, which differs from the null that a false flag gives.
			int len = in.readInt();
			logRecords = new LoggingEvent[len];
			for (int t = 0; t < len; t++) logRecords[t] = (LoggingEvent) in.readObject();
		}
		else logRecords = null;

		if (in.readBoolean())
			lastRecord = (LoggingEvent) in.readObject();
		else
			lastRecord = null;

		serverName = in.readUTF();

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

		out.writeBoolean(logRecords != null);
		if (logRecords != null) {
			out.writeInt(logRecords.length);
			// Each event is written as its own object, so a null element goes over and comes back
			// as null.
			for (int t = 0; t < logRecords.length; t++) out.writeObject(logRecords[t]);
		}

		out.writeBoolean(lastRecord != null);
		if (lastRecord != null)
			out.writeObject(lastRecord);

		// serverName has no presence flag, so writeContents requires it to be non-null. writeUTF
		// also limits it to 65535 encoded bytes.
		out.writeUTF(serverName);

		out.writeBoolean(identity != null);
		if (identity != null)
			out.writeObject(identity);

		out.writeBoolean(exception != null);
		if (exception != null)
			out.writeObject(exception);
	}

}
