package dk.melnovex.security.exception;

/**
 * Thrown when a configuration cannot be found or retrieved.
 */
public class ConfigurationNotFoundException extends ConfigurationException {
	/**
	 * Sibling of ConfigurationInvalidException; catch ConfigurationException to handle both.
	 */
	public ConfigurationNotFoundException() {
		// do nothing.
	}
	public ConfigurationNotFoundException(String s) {
		super(s);
	}
	public ConfigurationNotFoundException(String s, Throwable t) {
		super(s, t);
	}
	public ConfigurationNotFoundException(Throwable t) {
		super(t);
	}
}
