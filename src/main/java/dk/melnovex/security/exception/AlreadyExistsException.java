package dk.melnovex.security.exception;

/**
 * Thrown when an LDAP entry has one or more attributes for which, according to the
 * object class schema, values are required to be unique, and an LDAP entry exists
 * having the same attribute values.
 */
public class AlreadyExistsException extends LdapException {
	/**
	 * No constructor here sets an error code, so getMessage can only append the nested cause.
	 */
	public AlreadyExistsException() {
		// do nothing
	}
	public AlreadyExistsException(String s) {
		super(s);
	}
	public AlreadyExistsException(String s, Throwable t) {
		super(s, t);
	}
	public AlreadyExistsException(Throwable t) {
		super(t);
	}
}
