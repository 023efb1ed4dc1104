package net.jalrevan.security.util.client;

public interface SAMLGenerator {

	/**
	 * Implementations may throw any checked exception, so callers must handle Exception.
	 */
	public String createSignedToken(String DA1, String DA2, String constant, String institletUser, String locationID)
			throws java.lang.Exception;

}
