package dk.melnovex.security.exception;

/**
 * Thrown when user supplied data is invalid.
 *
 */
public class InvalidDataException extends StatisticsServerException {
	/**
	 * Belongs to the statistics server branch, not the SecurityException branch.
	 */
	public InvalidDataException() {
		// do nothing
	}
	public InvalidDataException(String s) {
		super(s);
	}
	public InvalidDataException(String s, Throwable t) {
		super(s, t);
	}
	public InvalidDataException(Throwable t) {
		super(t);
	}
}
