package dk.melnovex.security.exception;

/**
 * This is the base exception for all statistics server errors.
 */
public class StatisticsServerException extends PortalProtectException {
	/**
	 * Separate from SecurityException and ConfigServerException; only PortalProtectException
	 * catches all three.
	 */
	public StatisticsServerException() {
		// do nothing
	}
	public StatisticsServerException(String s) {
		super(s);
	}
	public StatisticsServerException(String s, Throwable t) {
		super(s, t);
	}
	public StatisticsServerException(Throwable t) {
		super(t);
	}
}
