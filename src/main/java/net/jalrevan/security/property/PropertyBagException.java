package net.jalrevan.security.property;

/**
 * Exceptions thrown during calls to any of the methods in this
 * package is of this type.
 * <br><br>
 * 
 */
public class PropertyBagException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new <code>PropertyBagException</code> exception with the given message.
	 * The message can later be retrieved using the {@link #getMessage} method.
	 * 
	 * @param message   the detail message
	 */
	public PropertyBagException(String message) {
		// Used where there is no underlying exception, such as a null file name passed to the
		// loader.
		super(message);
	}

	/**
	 * Creates a new <code>PropertyBagException</code> exception with the given message and details.
	 * The message can later be retrieved using the {@link #getMessage} method.
	 * The cause can later be retrieved using the {@link #getCause} method.
	 *
	 * @param message   the detail message
	 * @param cause     the original exception
	 */
	public PropertyBagException(String message, Throwable cause) {
		// Keeps the underlying failure as the cause, so anyone logging this exception also gets
		// the original stack trace.
		super(message, cause);
	}
}
