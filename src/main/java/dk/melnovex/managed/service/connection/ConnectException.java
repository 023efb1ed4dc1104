/*
 * Error type for the connection layer. Connections throws it when no connection is defined or none
 * is up, and each constructor hands its message, error code and cause straight to
 * PortalProtectException.
 */
package dk.melnovex.managed.service.connection;

import dk.melnovex.security.exception.PortalProtectException;

public class ConnectException extends PortalProtectException {

	private static final long serialVersionUID = 498956984568344545L;

public ConnectException() {
    super();
  }

  public ConnectException(String message) {
    super(message);
  }

  public ConnectException(String message, int errCode) {
    super(message, errCode);
  }

  public ConnectException(String message, int errCode, Throwable causedby) {
    super(message, errCode, causedby);
  }

  public ConnectException(String message, Throwable nested) {
    super(message, nested);
  }

  public ConnectException(Throwable nested) {
    super(nested);
  }

}
