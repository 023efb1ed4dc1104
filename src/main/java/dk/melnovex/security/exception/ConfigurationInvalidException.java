package dk.melnovex.security.exception;

/**
 * Thrown when a configuration cannot be retrieved or saved because it is invalid.
 */
public class ConfigurationInvalidException extends ConfigurationException {
	/**
	 * Sibling of ConfigurationNotFoundException; catch ConfigurationException to handle both.
	 */
	public ConfigurationInvalidException() {
		// do nothing
	}
	public ConfigurationInvalidException(String s) {
		super(s);
	}
	public ConfigurationInvalidException(String s, Throwable t) {
		super(s, t);
	}
	public ConfigurationInvalidException(Throwable t) {
		super(t);
	}
}
