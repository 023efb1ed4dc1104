package dk.melnovex.security.exception;

/**
 * An authorization error has occured,  e.g. from calling invalid
 * authorization service method or thrown by an authorization provider because
 * it was unable to manage the operation.
 */
public class AuthorizationException extends SecurityException {
	/**
	 * Same numbers as the AuthenticationException codes; check the exception type, not just the
	 * value.
	 */
	public final static int ERROR_INVALIDCLASS = 1;
	public final static int ERROR_ALREADYINSTALLED = 2;
	public final static int ERROR_NOTINSTALLED = 3;

	/**
	 * Leaves the error code unset.
	 */
	public AuthorizationException() {
		// do nothing
	}
	public AuthorizationException(String reason, int errorcode) {
		super(reason, errorcode);
	}
	public AuthorizationException(String reason, int errorcode, Throwable e) {
		super(reason, errorcode, e);
	}
}
