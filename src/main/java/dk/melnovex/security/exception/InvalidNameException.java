package dk.melnovex.security.exception;

/**
 * Thrown when LDAP naming error occured.
 */
public class InvalidNameException extends ConfigServerException {
	/**
	 * Extends ConfigServerException directly, so catching LdapException does not catch it.
	 */
	public InvalidNameException() {
		// do nothing
	}
	public InvalidNameException(String s) {
		super(s);
	}
	public InvalidNameException(String s, Throwable t) {
		super(s, t);
	}
	public InvalidNameException(Throwable t) {
		super(t);
	}
}
