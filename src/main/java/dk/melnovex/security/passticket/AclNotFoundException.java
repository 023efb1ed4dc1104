package dk.melnovex.security.passticket;

/**
 * Thrown when the PTServer was unable to locate the ACL information
 */
public class AclNotFoundException extends PTException {
	public AclNotFoundException() {
		// do nothing
	}

	public AclNotFoundException(String text) {
		super(text);
	}

	/**
	 * Takes a short code and separate error text, both passed on to PTException.
	 */
	public AclNotFoundException(String text, short errorCode, String errorText) {
		super(text, errorCode, errorText);
	}
}
