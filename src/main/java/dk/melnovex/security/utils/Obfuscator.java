/*
 * Turns a string into hex text by running its Latin-1 bytes through two in-place passes. The first
 * pass XORs each byte with a value built from the previous encoded byte and the array length. The
 * second swaps adjacent bit pairs chosen by the previous output byte. The result has two uppercase
 * hex digits per input byte.
 */
package dk.melnovex.security.utils;

import java.io.UnsupportedEncodingException;

public final class Obfuscator {
	static char hexstr[] = {'0','1','2','3','4','5','6','7',
                            '8','9','A','B','C','D','E','F'};
	
	private static void encode(byte[] bytes) {
		// Init
		byte key = (byte)0xCC;
		// The first byte uses the fixed key, and each later byte depends on the byte just encoded,
		// so a change in one byte alters every byte after it. Empty input throws here because
		// bytes[0] does not exist.
		bytes[0] = (byte) (bytes[0] ^ key);
        for (int i = 1; i < bytes.length; i++)  {
            byte b = bytes[i];
            bytes[i] = (byte)(b ^ (byte)(((int)bytes[i-1] * bytes.length) % 256) );
        }

        // Then mingle all the bits
        byte mask0 = (byte) 0x55;
        byte mask1 = (byte) 0x7f;
        byte prev  = (byte)((byte) bytes.length % 256);
        for (int i = 0; i < bytes.length; i++) {
            // prev masked to even bit positions picks bits that move one place left, and prev
            // shifted left picks their odd neighbours that move one place right, swapping those
            // pairs.
            prev &= mask0;
            byte b0 = bytes[i];
            b0 &= prev;
            bytes[i] &= (byte) ~b0;
            b0 <<= 1;

            prev <<= 1;
            byte b1 = bytes[i];
            b1 &= prev;
            bytes[i] &= (byte) ~b1;
            b1 >>= 1;
            // Clears the top bit that the signed right shift copies from the sign bit.
            b1 &= mask1;
            
            bytes[i] |= (b1 | b0);
            // The finished output byte decides which pairs swap in the next byte.
            prev = bytes[i];
        }
    }
	
	public static String encode(String str) {
		try {
			byte[] ba = str.getBytes("latin1");
			encode(ba);
			StringBuffer sbuf = new StringBuffer();
	        for (int i = 0; i < ba.length; i++)
	        	sbuf.append(tohex(ba[i], 2));
	        return sbuf.toString();
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only if Latin-1 is unsupported; the input comes back unchanged.
		return str;
	}
	
	private static String tohex(byte n, int digits) {
		return tohex((int)n, digits);
	}

	private static String tohex(int n, int digits) {
		char ret[] = new char[digits];
        for (int i = 0; i < digits; i++) {
            byte hex = (byte)(n & 0x0f);
            n >>= 4;
            ret[digits-i-1] = hexstr[hex];
        }
        return String.valueOf(ret);
	}
}
