package dk.melnovex.security.exception;

/**
 * Thrown when an LDAP delete operation failed because the entry to be deleted
 * has subordinate entries.
 */ 
public class DeleteException extends LdapException {
	public DeleteException() {
		// do nothing
	}
	public DeleteException(String s) {
		super(s);
	}
	/**
	 * Pass the underlying LDAP error as t so getMessage and printStackTrace show it.
	 */
	public DeleteException(String s, Throwable t) {
		super(s, t);
	}
	public DeleteException(Throwable t) {
		super(t);
	}
}
