/*
 * Carries one create, update or delete on a configuration server, group or property, chosen by
 * command. Each string is sent as a presence flag followed by writeUTF text, so fields an
 * operation does not use can stay null. The wire order is version, command, errorCode, then
 * server, description, type, extend, group, key, value, identity and exception, and readContents
 * must mirror it exactly.
 */
package dk.melnovex.portalprotect.admin.cmd.client;

import dk.melnovex.peer2peer.AbstractCommand;
import dk.melnovex.portalprotect.admin.AdminClient;
import dk.melnovex.portalprotect.admin.AdminException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class UpdateConfigurationCommand extends AbstractCommand {

	/**
	 * The nine codes run 1 to 9 in threes, for server, group and property. Within each three the
	 * order is create, update, delete, so TYPE_UPDATEGROUP is 5.
	 */
	public static final int TYPE_CREATESERVER = 1;
	public static final int TYPE_UPDATESERVER = 2;
	public static final int TYPE_DELETESERVER = 3;

	public static final int TYPE_CREATEGROUP = 4;
	public static final int TYPE_UPDATEGROUP = 5;
	public static final int TYPE_DELETEGROUP = 6;

	public static final int TYPE_CREATEPROPERTY = 7;
	public static final int TYPE_UPDATEPROPERTY = 8;
	public static final int TYPE_DELETEPROPERTY = 9;

	/**
	 * The command, one of the TYPE_ constants.
	 */
	public int command;

	/**
	 * The error code.
	 */
	public int errorCode;

	/**
	 * The configuration server name.
	 */
	public String server;

	/**
	 * The configuration group name.
	 */
	public String group;

	/**
	 * The property key.
	 */
	public String key;

	/**
	 * Description of the entry.
	 */
	public String description;

	/**
	 * Type of the configuration server.
	 */
	public String type;

	/**
	 * The configuration server this one extends.
	 */
	public String extend;

	/**
	 * The property value.
	 */
	public String value;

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

		// command and errorCode have no flag and are always present, so an unset errorCode travels
		// as 0.
		command = in.readInt();
		errorCode = in.readInt();

		// A false flag skips the field and leaves it as it was, unlike identity and exception
		// below. On a fresh instance that value is null.
		if (in.readBoolean()) server = in.readUTF();
		if (in.readBoolean()) description = in.readUTF();
		if (in.readBoolean()) type = in.readUTF();
		if (in.readBoolean()) extend = in.readUTF();
		if (in.readBoolean()) group = in.readUTF();
		if (in.readBoolean()) key = in.readUTF();
		if (in.readBoolean()) value = in.readUTF();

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

		out.writeInt(command);
		out.writeInt(errorCode);

		// Each string is limited by writeUTF to 65535 bytes of modified UTF-8.
		out.writeBoolean(server != null); if (server != null) out.writeUTF(server);
		out.writeBoolean(description != null); if (description != null) out.writeUTF(description);
		out.writeBoolean(type != null); if (type != null) out.writeUTF(type);
		out.writeBoolean(extend != null); if (extend != null) out.writeUTF(extend);
		out.writeBoolean(group != null); if (group != null) out.writeUTF(group);
		out.writeBoolean(key != null); if (key != null) out.writeUTF(key);
		out.writeBoolean(value != null); if (value != null) out.writeUTF(value);

		out.writeBoolean(identity != null);
		if (identity != null)
			out.writeObject(identity);

		out.writeBoolean(exception != null);
		if (exception != null)
			out.writeObject(exception);
	}

}
