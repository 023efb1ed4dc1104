/*
 * Converts between chars and bytes for one codepage using two 256-entry lookup tables. The tables
 * are built once per codepage and cached in a shared table.
 */
package dk.melnovex.security.utils;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class CPConverter
{
	private byte[] toByteTable;
	private char[] toCharTable;
	private static Hashtable converters = new Hashtable(7);


	private CPConverter() {}
	
	public int getBytes(char[] input, int inputLength, byte[] output, int ofs)
	{
		byte[] ctob = toByteTable;
		
		for (int i = 0; i < inputLength; i++)
		{
			// Only the low 8 bits of each char index the table, so a char and the char 256 above
			// it give the same byte. output needs room for inputLength bytes starting at ofs.
			output[ofs++] = ctob[input[i] & 0xFF];
		}
		
		return inputLength;
	}

	public int getChars(byte[] input, int ofs, int inputLength, char[] output)
	{
		char[] btoc = toCharTable;
		
		for (int i = 0; i < inputLength; i++)
		{
			output[i] = btoc[input[ofs+i] & 0xFF];
		}
		
		return inputLength;
	}
	
	/**
	 * Synchronized so that concurrent callers share one converter per codepage name. The tables
	 * come from encoding chars 0 to 255 and decoding bytes 0 to 255 with the charset of that name;
	 * an unknown name throws UnsupportedEncodingException from getBytes.
	 */
	public static synchronized CPConverter getConverter(String codepage) throws UnsupportedEncodingException
	{
			CPConverter conv = (CPConverter)converters.get(codepage);
			
			if (conv != null)
				return conv;

			conv = new CPConverter();

			converters.put(codepage, conv);
			
			StringBuffer sbuf = new StringBuffer(256);
			
			for (int i = 0; i < 256; i++)
				sbuf.append((char)i);
			
			conv.toByteTable = sbuf.toString().getBytes(codepage);
			
			byte[] ba = new byte[256];
			
			for (int i = 0; i < 256; i++)
				ba[i] = (byte)i;
			
			conv.toCharTable = new String(ba, codepage).toCharArray();
			
			return conv;
	}
}
