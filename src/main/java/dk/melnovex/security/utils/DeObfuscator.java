/*
 * Turns a hex string back into text. Each pair of hex digits becomes a byte, decode(byte[],int)
 * rewrites the bytes in two passes, and the result is mapped to chars through the latin1
 * CPConverter. The public decode reuses static byte and char buffers that grow as needed, so it is
 * synchronized.
 */
package dk.melnovex.security.utils;

/**
 * The De-obfuscator decodes strings that were encoded with the
 * obfuscator algorithm.
 */
public final class DeObfuscator
{
	private static byte[] cachedba = new byte[100];
	private static char[] cachedca = new char[100];
	private static CPConverter conv;


	static
	{
		try
		{
			conv = CPConverter.getConverter("latin1");
		}
		catch (Throwable t)
		{
			System.err.println("***FATAL*** Unable to get character converter");
		}
	}


	/**
	 * Decode obfuscated bytes
	 */
	private static void decode(byte[] p, int n)
	{
		byte v2 = (byte)85, v5 = (byte)0x7F;

		// The first pass seeds its mask from the length and then from each previous input byte, so
		// every byte depends on the one before it. The second pass chains the same way from the
		// bytes the first pass leaves.
		byte v3 = (byte)(n % 256);

		for (int i = 0; i < n; i++)
		{
			byte v6 = p[i];

			v3 = (byte)(v2 & v3);
			byte v1 = (byte)(p[i] & v3);
			p[i] = (byte)(p[i] & ~v1);
			v1 = (byte)(v1 << 1);
			v3 = (byte)(v3 << 1);
			byte v0 = (byte)(v3 & p[i]);
			p[i] = (byte)(p[i] & ~v0);

			v0 = (byte)(v0 >> 1);
			v0 = (byte)(v0 & v5);
			p[i] = (byte)(p[i] | v1 | v0);

			v3 = v6;
		}

		v2 = (byte)0xCC;

		int v0 = p[0] ^ v2;
		v3 = (byte)(p[0] * n % 256);
		p[0] = (byte)v0;

		for (int i = 1; i < n; i++)
		{
			v0 = p[i] ^ v3;
			v3 = (byte)(p[i] * n % 256);
			p[i] = (byte)v0;
		}
	}
	


	/**
	 * Decode the given string
	 */
	public synchronized static String decode(String s)
	{
		// Each byte takes two characters, so an odd trailing character is ignored.
		int len = s.length()/2;
		
		if (cachedba.length < len)
			cachedba = new byte[len];

		byte[] ba = cachedba;
		
		int j=0;
		
		for (int i=0; i<len; i++)
			ba[i] = fromhex(s.charAt(j++), s.charAt(j++));

		decode(ba, len);

		if (cachedca.length < len)
			cachedca = new char[len];
		
		conv.getChars(ba, 0, len, cachedca);

		return new String(cachedca, 0, len);
	}

	/**
	 * Decode two hex-characters into a byte
	 */
	private static byte fromhex(char first, char last)
	{
		// Only digits and uppercase A to F are read correctly; 'A' maps to 10 and '0' maps to 0.
		byte firstb = (byte)(((first <= '9')?(first - '0'):(first - 'A' + 10)) & 0xff);
		byte lastb = (byte)(((last <= '9')?(last - '0'):(last - 'A' + 10)) & 0xff);

		byte b = (byte)(firstb*16 + lastb & 0xff);

		return b;
	}
}
