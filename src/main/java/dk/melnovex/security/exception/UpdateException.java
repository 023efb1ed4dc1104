package dk.melnovex.security.exception;

/**
 * Thrown when an LDAP update failed because 
 * 1) a client attempts a modification that violate the LDAP schema; remove attributes
 * that are mandatory for the affected entry; add unrecognized attributes to an
 * entry, add unrecognized object classes to an entry, add attributes that are not
 * allowed by the entry's object classes, add a value to a single-valued attribute
 * that already has a value, etc.
 * 2) a client attempts to change the RDN of an entry without specifying the
 * deleteoldrdn flag to delete the old RDN values
 */
public class UpdateException extends LdapException {
	/**
	 * Covers both schema violations and RDN changes without deleteoldrdn; the message or cause
	 * must say which.
	 */
	public UpdateException() {
		// do nothing
	}
	public UpdateException(String s) {
		super(s);
	}
	public UpdateException(String s, Throwable t) {
		super(s, t);
	}
	public UpdateException(Throwable t) {
		super(t);
	}
}
