/*
 * Decides a data policy by comparing the session user's authentication level with the required
 * level held in the policy's data value. A policy without a protection key abstains without
 * reading either level. Every outcome is written to the permission log, but only when that log
 * holds the session. There is no data context to obtain, so obtainDataContext does nothing.
 */
package com.fennotro.security.dataauth;

import dk.melnovex.security.authorization.client.ACLEntry;
import dk.melnovex.security.authorization.client.DataPolicyEntry;
import dk.melnovex.security.authorization.client.IDataAuthorization;
import dk.melnovex.security.authorization.client.IDataContext;
import dk.melnovex.security.authorization.client.PermissionEntry;
import dk.melnovex.security.passticket.Agent;
import dk.melnovex.security.passticket.PTException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Compares the authentication level of the requestor of the rule with the authentication required for the rule.
 *
 */
public class AuthenticationLevelDataAuth extends DataAuth {


    /**
     * Returns RESULT_ABSTAIN, RESULT_GRANTED or RESULT_DENIED; the grant depends only on the
     * numeric comparison below, not on roles or the resource.
     */
    @Override
    public int isAccessAllowed(String sessionID, IDataContext idc, ACLEntry aclEntry, DataPolicyEntry dp,
                                  PermissionEntry pe, String resource, Object dataRepository) throws PTException {

        // Return indicator: 2 = not determined, 1 = allowed, 0 = not allowed
        int status = IDataAuthorization.RESULT_ABSTAIN;

        String protectionKey = getProtectionKey(dp);
        // A key of only spaces counts as missing too.
        if ((protectionKey == null) || (protectionKey.trim().length() == 0)) {
            if (permissionLogHasSession(sessionID)) {
                String logEntry = this.createSuccessNoDataLogEntry(dp, resource, "No PolicyKey");
                permissionLog.addPermissionLogEntryInfo(sessionID, "Policy-Check", logEntry);
            }
            return IDataAuthorization.RESULT_ABSTAIN;
        }
        
        dk.melnovex.security.passticket.IPTServer agent = Agent.getInstance();
        // The current level comes from the user object that the agent singleton keeps for this
        // session.
        int current = agent.getUserObject(sessionID).authenticationLevel;
        // The data value must be a decimal integer; otherwise parseInt throws
        // NumberFormatException, which is unchecked and leaves this method.
        int required = Integer.parseInt(dp.getDataValue());

        // Equal levels pass: current 3 against required 3 is granted, current 2 against required 3
        // is denied.
        if (current >= required) {
            // OK
            if (permissionLogHasSession(sessionID)) {
                // The success entry gets an empty list and an empty map.
                String logEntry = this.createSuccessLogEntry(dp, resource, new ArrayList<>(), new HashMap<>());
                permissionLog.addPermissionLogEntryInfo(sessionID, "Policy-Check", logEntry);
            }
            status = IDataAuthorization.RESULT_GRANTED;
        } else {
            // Not allowed
            if (permissionLogHasSession(sessionID)) {
                // The failure entry records both levels, with "<no role>" in the role slot.
                String logEntry = this.createFailureLogEntry(dp, "<no role>", "<authentication level required: " + required + ", current level: " + current);
                permissionLog.addPermissionLogEntryInfo(sessionID, "Policy-Check", logEntry);
            }
            status = IDataAuthorization.RESULT_DENIED;
        }
        return status;
    }

    /**
     * Not used. For this type of dataAuth the access check supplies all required info.
     * 
     * @see com.fennotro.security.dataauth.DataAuth#obtainDataContext(java.lang.String,
     *      dk.melnovex.security.authorization.client.IDataContext,
     *      dk.melnovex.security.authorization.client.ACLEntry,
     *      dk.melnovex.security.authorization.client.DataPolicyEntry,
     *      java.lang.Object)
     */
    @Override
    public void obtainDataContext(String sessionID, IDataContext idc, ACLEntry aclEntry, DataPolicyEntry dp,
            Object dataRepository) throws PTException {

    }

}
