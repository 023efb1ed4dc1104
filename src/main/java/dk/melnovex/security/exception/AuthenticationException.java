package dk.melnovex.security.exception;

/**
 * An authentication error has occured,  thrown e.g. upon illegal use of the IAuthenticate interface or
 * if it was unable to obtain the requested authentication provider, or it may not have been possible to log user on
 */
public class AuthenticationException extends SecurityException {
	/**
	 * Codes 1 to 3 have the same values as AuthorizationException's constants, so only the
	 * exception type tells them apart.
	 */
	public final static int ERROR_INVALIDCLASS = 1;
	public final static int ERROR_ALREADYINSTALLED = 2;
	public final static int ERROR_NOTINSTALLED = 3;
  /**
   * Same 401 that InvalidPrincipalCredentialsException uses by default.
   */
  public final static int ERROR_INVALID_PRINCIPAL_CREDENTIALS = 401;

	public AuthenticationException() {
		// do nothing
	}
	public AuthenticationException(String reason, int errorcode) {
		super(reason, errorcode);
	}
	public AuthenticationException(String reason, int errorcode, Throwable e) {
		super(reason, errorcode, e);
	}
}
