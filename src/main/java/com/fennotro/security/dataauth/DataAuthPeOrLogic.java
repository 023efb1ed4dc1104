/*
 * Changes only the inherited value check, so that a semicolon-separated list of context values
 * passes when any single value is accepted by doesValueGrantAccess, logging the entry on the first
 * hit.
 */
package com.fennotro.security.dataauth;

import java.util.StringTokenizer;

/**
 * OR-Logic for data authorization
 *
 */
public class DataAuthPeOrLogic extends DataAuth {

    @Override
    protected boolean doesAllContextValuesGrantAccess(
        String contextValues,
        String accessGrantingValues, String sessionID, String logEntry) {

        // Empty tokens are skipped, so an empty or all-";" string returns false; for "A;B" where
        // only B grants, A is tried first and then B returns true.
        StringTokenizer contextValueTokenizer = new StringTokenizer(contextValues,
                ";");

        // Access is granted as soon as one context value grants access
        while (contextValueTokenizer.hasMoreTokens()) {
            String contextValue = contextValueTokenizer.nextToken();

            if (doesValueGrantAccess(contextValue, accessGrantingValues,
                        sessionID, logEntry)) {
                if (permissionLogHasSession(sessionID)) {
                    permissionLog.addPermissionLogEntryInfo(sessionID,
                        "Policy-Check", logEntry);
                }

                return true;
            }
        }

        return false;
    }
}
