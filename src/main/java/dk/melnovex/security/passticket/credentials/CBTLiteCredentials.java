/*
 * Carries a logon, register or change-password request as a function code plus a message string,
 * externalized in the same version-tagged int, int, UTF layout as CBTLiteConfirm. The message-only
 * constructor defaults to logon.
 */
package dk.melnovex.security.passticket.credentials;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CBTLiteCredentials implements Externalizable
{
	private static final long serialVersionUID = -4129090266458609533L;

	public static final int FUNCTION_LOGON = 1;
	public static final int FUNCTION_REGISTER = 2;
	public static final int FUNCTION_CHANGE_PASSWORD = 3;

	public int function = 0;
	public String message;

	public CBTLiteCredentials() 
	{
	}

	public CBTLiteCredentials(String msg)
	{
		this.function = FUNCTION_LOGON;
		this.message = msg;
	}

	public CBTLiteCredentials(int function, String msg)
	{
		this.function = function;
		this.message = msg;
	}

	/**
	 * Reads both fields in the order writeExternal writes them. A stream version below 1 leaves
	 * function at 0 and message null.
	 */
	public void readExternal(ObjectInput in)
		throws IOException
	{
		int version = in.readInt();

		if (version >= 1)
		{
			this.function = in.readInt();
			this.message = in.readUTF();
		}
	}

	public  void writeExternal(ObjectOutput out)
		throws IOException
	{
		// Writes the version 1 tag. writeUTF below needs a non-null message.
		out.writeInt(1);
		out.writeInt(function);
		out.writeUTF(message);
	}

	public String toString()
	{
		StringBuffer b = new StringBuffer();

		b.append("CBTLiteCredentials: ");
		// Codes outside 1 to 3, including the unset 0, print as UNSUPPORTED.
		switch (function)
		{
			case FUNCTION_LOGON:
				b.append("function=LOGON, ");
				break;
			case FUNCTION_REGISTER:
				b.append("function=REGISTER, ");
				break;
			case FUNCTION_CHANGE_PASSWORD:
				b.append("function=CHANGE_PASSWORD, ");
				break;
			default:
				b.append("function=UNSUPPORTED, ");
				break;
		}
		b.append("message:");
		b.append(message);
		return b.toString();
	}
	
}
