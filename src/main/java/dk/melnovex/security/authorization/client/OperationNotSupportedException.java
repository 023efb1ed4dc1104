package dk.melnovex.security.authorization.client;

import dk.melnovex.security.passticket.PTException;

/**
 * An exception that can be thrown by an AuthorizationData plugin
 * to indicate that there is no support for that operation.
 *
 * @see IDataAuthorization
 */
public class OperationNotSupportedException extends PTException {

   public OperationNotSupportedException() {
      super();
   }

   public OperationNotSupportedException(String s) {
      super(s);
   }

}
