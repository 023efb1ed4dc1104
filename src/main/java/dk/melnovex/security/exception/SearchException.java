package dk.melnovex.security.exception;

/**
 * Thrown when an LDAP search failed.
 */
public class SearchException extends LdapException {
	/**
	 * Carries no error code; a given cause holds the underlying search failure.
	 */
	public SearchException() {
		// do nothing
	}
	public SearchException(String s) {
		super(s);
	}
	public SearchException(String s, Throwable t) {
		super(s, t);
	}
	public SearchException(Throwable t) {
		super(t);
	}
}
