/*
 * Signals an unknown username as an InvalidPrincipalCredentialsException, forwarding every
 * constructor's arguments to the parent unchanged.
 */
package dk.melnovex.security.exception;

/**
 * The username does not exist.
 */
public class InvalidPrincipalException extends InvalidPrincipalCredentialsException {
	public InvalidPrincipalException() {
		// do nothing
	}

	public InvalidPrincipalException(String reason, int errorcode) {
		super(reason, errorcode);
	}

	/**
	 * The parent constructor assigns error code 401 here.
	 */
	public InvalidPrincipalException(String reason) {
		super(reason);
	}

	public InvalidPrincipalException(String reason, int errorcode, Throwable e) {
		super(reason, errorcode, e);
	}
}
