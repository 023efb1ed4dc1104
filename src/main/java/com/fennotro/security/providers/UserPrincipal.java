/*
 * WebLogic user principal named after the user that also carries the session ID it belongs to; the
 * no-argument constructor leaves both unset.
 */
package com.fennotro.security.providers;

import weblogic.security.principal.WLSAbstractPrincipal;
import weblogic.security.spi.WLSUser;

public class UserPrincipal extends WLSAbstractPrincipal implements WLSUser
{
    private String sessionID;

    public UserPrincipal()
    {
    }

    public UserPrincipal(String userName, String sessionID)
    {
        this.sessionID = sessionID;
        setName (userName);
    }

    public String getSessionID()
    {
        return sessionID;
    }
    
}
