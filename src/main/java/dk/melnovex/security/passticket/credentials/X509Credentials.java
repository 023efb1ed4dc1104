/*
 * Carries a function code and raw certificate bytes through Java externalization as version,
 * function, byte count, then the bytes. readExternal hands the count to readBytes, which reads in
 * bounded chunks instead of making one allocation of the claimed size.
 */
package dk.melnovex.security.passticket.credentials;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class X509Credentials implements Externalizable
{
	private static final long serialVersionUID = 563286444388443316L;

	public final int FUNCTION_LOGON = 1;
	public final int FUNCTION_REGISTER = 2;
	public final int FUNCTION_CHECK_SIGNATURE = 3;
	public final int FUNCTION_CHANGE_PASSWORD = 4;

	public int function = 0;
	public byte[] certificate;

	public X509Credentials() 
	{
	}

	public X509Credentials(int function, byte[] certificate)
	{
		this.function = function;
		this.certificate = certificate;
	}

	public void readExternal(ObjectInput in)
		throws IOException
	{
		int version = in.readInt();

		if (version >= 1)
		{
			this.function = in.readInt();
			int len = in.readInt();
			this.certificate = readBytes(in, len);
		}
	}

	/**
	 * Grows the result in reads of at most 8192 bytes. A count of 20000 takes reads of 8192, 8192
	 * and 3616 when each read is filled. A count of 0 returns an empty array, a negative count
	 * throws IOException, and the stream ending before the count is met throws EOFException.
	 */
	private static byte[] readBytes(ObjectInput in, int len)
		throws IOException
	{
		if (len < 0)
			throw new IOException("Invalid certificate length: " + len);

		int chunkSize = Math.min(len, 8192);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while (remaining > 0)
		{
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0)
				throw new EOFException();
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}

	public  void writeExternal(ObjectOutput out)
		throws IOException
	{
		out.writeInt(1);
		out.writeInt(function);
		// The length goes before the bytes so readBytes knows where the certificate ends;
		// certificate must be non-null.
		out.writeInt(certificate.length);
		out.write(certificate);
	}
}
