/*
 * Signals a rejected username or password as an InvalidPrincipalCredentialsException; each
 * constructor passes its arguments up unchanged.
 */
package dk.melnovex.security.exception;

/**
 * The username and/or password is incorrect.
 */
public class InvalidCredentialsException extends InvalidPrincipalCredentialsException {
	public InvalidCredentialsException() {
		// do nothing
	}
	/**
	 * The parent constructor assigns error code 401 here.
	 */
	public InvalidCredentialsException(String reason) {
		super(reason);
	}
	public InvalidCredentialsException(String reason, int errorcode) {
		super(reason, errorcode);
	}
	public InvalidCredentialsException(String reason, int errorcode, Throwable e) {
		super(reason, errorcode, e);
	}
}
