package dk.melnovex.security.exception;

/**
 * Thrown when  performing a task for which one does not have sufficient authority. Example, accessing a resource where
 * one lacks the appropriate role; attempt to update a record in a database or log onto a computer as an administrator.
 * <li>Instances of this class indicate a specific authorization error.
 */
public class AccessDeniedException extends AuthorizationException {
	public AccessDeniedException() {
		// do nothing
	}
	public AccessDeniedException(String reason) {
		// Defaults the code to 403, the HTTP Forbidden status. The no-argument form leaves the
		// code unset.
		super(reason, 403);
	}
	public AccessDeniedException(String reason, int errorcode) {
		super(reason, errorcode);
	}
	public AccessDeniedException(String reason, int errorcode, Throwable e) {
		super(reason, errorcode, e);
	}
}
