package dk.melnovex.security.exception;

/**
 * Thrown when an LDAP entry has one or more attributes for which, according to the
 * object class schema, values are required to be unique, and an LDAP entry exists
 * having the same attribute value.
 */
public class NotUniqueException extends LdapException {
	/**
	 * Same condition as AlreadyExistsException, but a separate type, so catching one misses the
	 * other.
	 */
	public NotUniqueException() {
		// do nothing
	}
	public NotUniqueException(String s) {
		super(s);
	}
	public NotUniqueException(String s, Throwable t) {
		super(s, t);
	}
	public NotUniqueException(Throwable t) {
		super(t);
	}
}
