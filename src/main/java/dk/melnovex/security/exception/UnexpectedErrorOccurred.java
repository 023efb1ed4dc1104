package dk.melnovex.security.exception;

/**
 * Thrown when an unexpected Error caused by PortalProtect occurrred.
 */
public class UnexpectedErrorOccurred extends ConfigServerException {
	public UnexpectedErrorOccurred() {
		// do nothing
	}
	public UnexpectedErrorOccurred(String s) {
		super(s);
	}
	/**
	 * Despite the name, this is a checked exception, not a java.lang.Error.
	 */
	public UnexpectedErrorOccurred(String s, Throwable t) {
		super(s, t);
	}
	public UnexpectedErrorOccurred(Throwable t) {
		super(t);
	}
}
