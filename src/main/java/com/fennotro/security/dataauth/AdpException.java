package com.fennotro.security.dataauth;

/**
 * A flavor of exception thrown by an ADP
 */

public class AdpException extends Exception
{
   /**
    * Keeps the cause that led to the ADP failure.
    */
   public AdpException (String _message, Throwable _cause)
   {
      super(_message, _cause);
   }
   /**
    * Same as the two-argument form, with no cause attached.
    */
   public AdpException(String _message)
   {
      super(_message, null);
   }
  
}
