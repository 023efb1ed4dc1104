/*
 * Builds salted digests in a fixed stored layout and checks that PasswordSSHA and Password accept
 * the right password and refuse a wrong one. hash returns the prefix followed by Base64 of the
 * digest of password plus salt, with the salt bytes appended after the digest.
 */
package dk.melnovex.security.authorization.client;

import static org.junit.Assert.*;

import java.security.MessageDigest;

import org.junit.Test;

import dk.melnovex.security.passticket.PTException;
import dk.melnovex.security.utils.Base64;

public class PasswordSSHATest {
	private static String hash(String prefix, String algorithm, String password, String salt) throws Exception {
		MessageDigest md = MessageDigest.getInstance(algorithm);
		md.update((password + salt).getBytes("UTF-8"));
		byte[] digest = md.digest();
		// The layout is digest first, then salt. For example, SHA-1 with salt1234 gives 20 + 8 =
		// 28 bytes before Base64.
		byte[] all = new byte[digest.length + salt.length()];
		System.arraycopy(digest, 0, all, 0, digest.length);
		System.arraycopy(salt.getBytes("UTF-8"), 0, all, digest.length, salt.length());
		return prefix + new String(Base64.encode(all), "UTF-8");
	}

	@Test
	public void matchingAndWrongPasswords() throws Exception {
		// The two checks differ only in letter case or a trailing character, so the comparison is
		// exact.
		String ssha = hash("{SSHA}", "SHA-1", "secret", "salt1234");
		assertTrue(PasswordSSHA.checkPassword(ssha, "secret"));
		assertFalse(PasswordSSHA.checkPassword(ssha, "Secret"));
		String sha256 = hash("{SHA-256}", "SHA-256", "secret", "pepper");
		assertTrue(PasswordSSHA.checkSHA256Password(sha256, "secret"));
		assertFalse(PasswordSSHA.checkSHA256Password(sha256, "secret2"));
	}

	@Test
	public void passwordChecksEachStoredForm() throws Exception {
		Password.checkPassword(hash("{SSHA}", "SHA-1", "pw", "s"), "pw", "u");
		// With an empty salt, the stored value is just Base64 of the 32-byte SHA-256 digest.
		Password.checkPassword(hash("{SHA-256}", "SHA-256", "pw", ""), "pw", "u");
		Password.checkPassword("plain", "plain", "u");
		// Each wrong password must throw PTException with ERROR_INVALIDCREDENTIALS. fail(stored)
		// names the stored form that was accepted.
		for (String stored : new String[] { hash("{SSHA}", "SHA-1", "pw", "s"), "plain" }) {
			try {
				Password.checkPassword(stored, "wrong", "u");
				fail(stored);
			} catch (PTException e) {
				assertEquals(Password.ERROR_INVALIDCREDENTIALS, e.getErrorCode());
			}
		}
	}
}
