/*
 * Checks an entered password against a stored string. It finds the scheme prefix anywhere in that
 * string and base64-decodes the rest into digest bytes followed by salt. It then hashes the UTF-8
 * password plus that salt and compares the result with MessageDigest.isEqual. A null input, a
 * missing prefix, a decode shorter than the digest or an unavailable algorithm each gives false.
 */
package dk.melnovex.security.authorization.client;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import dk.melnovex.security.utils.Base64;

/**
 * Checks a password against a stored salted hash "{SSHA}" + base64(SHA-1(password + salt) + salt),
 * or "{SHA-256}" + base64(SHA-256(password + salt) + salt); the salt may be empty.
 */
public class PasswordSSHA {
	public static boolean checkPassword(String stored, String entered) {
		return check(stored, entered, "{SSHA}", "SHA-1");
	}

	public static boolean checkSHA256Password(String stored, String entered) {
		return check(stored, entered, "{SHA-256}", "SHA-256");
	}

	private static boolean check(String stored, String entered, String prefix, String algorithm) {
		if (stored == null || entered == null)
			return false;
		int start = stored.indexOf(prefix);
		if (start == -1)
			return false;
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			byte[] hashAndSalt = Base64.decode(stored.substring(start + prefix.length()).getBytes("UTF-8"));
			int hashLength = md.getDigestLength();
			if (hashAndSalt.length < hashLength)
				return false;
			md.update(entered.getBytes("UTF-8"));
			// The salt is every byte past the digest length: a 24-byte SHA-1 decode gives 20 hash
			// bytes and 4 salt bytes.
			md.update(hashAndSalt, hashLength, hashAndSalt.length - hashLength);
			return MessageDigest.isEqual(md.digest(), Arrays.copyOf(hashAndSalt, hashLength));
		} catch (NoSuchAlgorithmException e) {
			return false;
		} catch (java.io.UnsupportedEncodingException e) {
			return false;
		}
	}
}
