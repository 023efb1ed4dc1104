package net.jalrevan.security.framework.configuration;

/**
 * Thrown when a configuration value is out of bounds or malformed.
 */
public class ValidationException extends Exception {
	public ValidationException(String message) {
		super(message);
	}
}
