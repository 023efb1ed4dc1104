package dk.melnovex.security.exception;

/**
 * This is the base exception for all security errors in the PortalProtect
 * product.
 */
public class SecurityException extends PortalProtectException {
	/**
	 * Shares its simple name with java.lang.SecurityException; import this one explicitly so the
	 * right type is caught.
	 */
	public SecurityException() {
		// do nothing
	}
	public SecurityException(String s) {
		super(s);
	}
	public SecurityException(String s, int errCode) {
		super(s, errCode);
	}
	public SecurityException(String s, int errCode, Throwable t) {
		super(s, errCode, t);
	}
	public SecurityException(String s, Throwable t) {
		super(s, t);
	}
	public SecurityException(Throwable t) {
		super(t);
	}
}
