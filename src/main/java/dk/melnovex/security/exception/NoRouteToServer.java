package dk.melnovex.security.exception;

/**
 * Thrown when IP network routing failed.
 */
public class NoRouteToServer extends ConfigServerException {
	/**
	 * Not an LdapException; catch ConfigServerException to cover both network and LDAP errors.
	 */
	public NoRouteToServer() {
		// do nothing
	}
	public NoRouteToServer(String s) {
		super(s);
	}
	public NoRouteToServer(String s, Throwable t) {
		super(s, t);
	}
	public NoRouteToServer(Throwable t) {
		super(t);
	}
}
