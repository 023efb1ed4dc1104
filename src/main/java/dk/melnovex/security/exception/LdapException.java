package dk.melnovex.security.exception;

/**
 * The base for exceptions thrown during LDAP operations that fail for other reasons than those captured by
 * the standard LDAP exceptions.
 */
public class LdapException extends ConfigServerException {
	/**
	 * Parent of the insert, update, delete, search and uniqueness exceptions; catching it covers
	 * all of them.
	 */
	public LdapException() {
		// do nothing
	}
	public LdapException(String s) {
		super(s);
	}
	public LdapException(String s, Throwable t) {
		super(s, t);
	}
	public LdapException(Throwable t) {
		super(t);
	}
}
