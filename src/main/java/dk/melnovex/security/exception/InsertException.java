package dk.melnovex.security.exception;

/**
 * Thrown when an LDAP entry insertion failed because one or more attributes in the entry does not comply with the
 * LDAP schema by 
 * 1) not containing a valid combination of object classes, 
 * 2) specifying attributes not allowed by the object classes
 * 3) leaving out attributes required by the object classes of the entry or
 * 4) violating another schema constraint, such as the presence of multiple RDNs in the entry.
 */
public class InsertException extends LdapException {
	/**
	 * All four schema failures above share this type; only the message or cause tells which one
	 * occurred.
	 */
	public InsertException() {
		// do nothing
	}
	public InsertException(String s) {
		super(s);
	}
	public InsertException(String s, Throwable t) {
		super(s, t);
	}
	public InsertException(Throwable t) {
		super(t);
	}
}
