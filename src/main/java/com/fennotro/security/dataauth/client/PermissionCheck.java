package com.fennotro.security.dataauth.client;

import dk.melnovex.security.passticket.PTException;

/**
 * Supplies the session string a permission check runs against. The user is looked up either by id
 * or by the principal token the session was created for. Both lookups report failure through
 * PTException.
 */
public interface PermissionCheck
{
  /**
   * This methods is used to get a session for the logged on user that the
   * permission check is made against. Getting the value from the session data
   * here can give the DataAuthPermission instance more flexibility in getting
   * details of the user to be permission checked.
   *
   * @param gaUserId The id of the logged on user.
   * @return A session String
   * @throws PTException Thrown if an error occures.
   */
  String getSessionForUser(String gaUserId) throws PTException;

  /**
   * This methods does the same as getSessionForUser but the user is identified
   * by the local PrincipalToken that the session is created for.
   * 
   * @param principalToken Session Initator as defined in the local portfolio for the logged
   * on user.
   * @return A session String for the user represented by the PrincipalToken this is set on the
   * HostSecurity initator instance.
   * @throws PTException
   */
  String getSessionForLoggedOnPrincipal(String principalToken)	throws PTException;
}
