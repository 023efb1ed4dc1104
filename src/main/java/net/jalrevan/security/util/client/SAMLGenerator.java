/*
 * Contract for producing a signed token string from user, session and destination details.
 */
package net.jalrevan.security.util.client;

public interface SAMLGenerator {

	public String createSignedToken(String user, String domain, String sessionId, String destination, String bindingName)
			throws java.lang.Exception;

}
