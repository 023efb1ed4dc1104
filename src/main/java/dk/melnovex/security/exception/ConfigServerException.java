package dk.melnovex.security.exception;

/**
 * This is the base exception for all configuration server error.
 */
public class ConfigServerException extends PortalProtectException {
	/**
	 * No constructor takes an error code, so subclasses report a message and cause only.
	 */
	public ConfigServerException() {
		// do nothing
	}
	public ConfigServerException(String s) {
		super(s);
	}
	public ConfigServerException(String s, Throwable t) {
		super(s, t);
	}
	public ConfigServerException(Throwable t) {
		super(t);
	}
}
