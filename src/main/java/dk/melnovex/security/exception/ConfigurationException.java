package dk.melnovex.security.exception;

/**
 * Thrown when a configuration cannot be read or used. Parent of ConfigurationNotFoundException and
 * ConfigurationInvalidException.
 */
public class ConfigurationException extends ConfigServerException {
	public ConfigurationException() {
		// do nothing
	}
	public ConfigurationException(String s) {
		super(s);
	}
	public ConfigurationException(String s, Throwable t) {
		super(s, t);
	}
	public ConfigurationException(Throwable t) {
		super(t);
	}
}
