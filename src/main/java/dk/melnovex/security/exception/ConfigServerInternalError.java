package dk.melnovex.security.exception;

/**
 * Thrown when an unexpected exception has occured.
 */
public class ConfigServerInternalError extends ConfigServerException {
	public ConfigServerInternalError() {
		// do nothing
	}
	public ConfigServerInternalError(String s) {
		super(s);
	}
	/**
	 * The cause is appended to getMessage and printed after this stack trace.
	 */
	public ConfigServerInternalError(String s, Throwable t) {
		super(s, t);
	}
	public ConfigServerInternalError(Throwable t) {
		super(t);
	}
}
