package dk.melnovex.security.exception;

/**
 * Thrown when the principal credentials are invalid, i.e. when as 401 (Authorization Required) status code
 * should be returned when the web server communicates with the client.
 */
public class InvalidPrincipalCredentialsException extends AuthenticationException {
	public InvalidPrincipalCredentialsException() {
		// do nothing
	}
	/**
	 * 401 equals AuthenticationException.ERROR_INVALID_PRINCIPAL_CREDENTIALS. Subclasses passing
	 * only a reason get the same code.
	 */
	public InvalidPrincipalCredentialsException(String reason) {
		super(reason, 401);
	}
	public InvalidPrincipalCredentialsException(String reason, int errorcode) {
		super(reason, errorcode);
	}
	public InvalidPrincipalCredentialsException(String reason, int errorcode, Throwable e) {
		super(reason, errorcode, e);
	}
}
