/*
 * Wraps a session ID as a WebLogic user principal: the one-argument constructor stores it and also
 * sets it as the principal name, while the no-argument constructor leaves both unset.
 */
package com.fennotro.security.providers;

import weblogic.security.principal.WLSAbstractPrincipal;
import weblogic.security.spi.WLSUser;

/**
 * A principal whose name is the session ID.
 */
public class SessionPrincipal extends WLSAbstractPrincipal implements WLSUser
{
    private String sessionID;
        
    public SessionPrincipal()
    {
    }

    public SessionPrincipal(String sessionID)
    {
        this.sessionID = sessionID;
        setName (sessionID);
    }
    
    public String getSessionID()
    {
        return sessionID;
    }
    
}
