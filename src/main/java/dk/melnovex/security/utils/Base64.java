/*
 * Hands encoding, decoding and the alphabet check on to the commons-codec Base64 class; isBase64
 * also answers false for null instead of passing it on.
 */
package dk.melnovex.security.utils;

/**
 * Base64 encoding, handed on to commons-codec.
 */
public class Base64 {
	public static byte[] encode(byte[] data) {
		return org.apache.commons.codec.binary.Base64.encodeBase64(data);
	}

	public static byte[] decode(byte[] data) {
		return org.apache.commons.codec.binary.Base64.decodeBase64(data);
	}

	public static boolean isBase64(String s) {
		return s != null && org.apache.commons.codec.binary.Base64.isBase64(s);
	}
}
