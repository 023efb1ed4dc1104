/*
 * Decides access by comparing data context values with fields of the session's logged-on user
 * object, read by reflection. The protection key is split on ":" into context keys; for each key
 * the context value and the user's same-named declared field are read, and they match when the
 * context value is a whole space-separated word of the field's text. The first match grants
 * access, a blank protection key abstains, and anything else denies, including a missing user or
 * missing fields.
 */
package com.fennotro.security.dataauth;

import dk.melnovex.log.Logger;
import dk.melnovex.security.authorization.client.ACLEntry;
import dk.melnovex.security.authorization.client.DataPolicyEntry;
import dk.melnovex.security.authorization.client.IDataAuthorization;
import dk.melnovex.security.authorization.client.IDataContext;
import dk.melnovex.security.authorization.client.OperationNotSupportedException;
import dk.melnovex.security.authorization.client.PermissionEntry;
import dk.melnovex.security.passticket.Agent;
import dk.melnovex.security.passticket.PTException;
import dk.melnovex.security.passticket.User;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Data authorization matching context values against fields of the logged-on user
 *
 */
public class LoggedOnDataAuth extends DataAuth {
    private static final String LOGGER_NAME = "AGENTVALID";

    @Override
    public int isAccessAllowed(String sessionID, IDataContext dataContext,
        ACLEntry aclEntry, DataPolicyEntry dataPolicyEntry,
        PermissionEntry permissionEntry, String group, Object data)
        throws PTException, OperationNotSupportedException {

        String protectionKey = getProtectionKey(dataPolicyEntry);

        // A null or blank key abstains, logging only when the permission log tracks the session.
        if ((protectionKey == null) || (protectionKey.trim().length() == 0)) {
            if (permissionLogHasSession(sessionID)) {
                String logString = createSuccessNoDataLogEntry(dataPolicyEntry,
                        group, "No PolicyKey");
                permissionLog.addPermissionLogEntryInfo(sessionID,
                    "Policy-Check", logString);
            }

            return IDataAuthorization.RESULT_ABSTAIN; // No data to match, ignore rule
        }

        String contextKey;
        String contextValue;
        // Only ":" splits keys here, so "a;b" is treated as one key name.
        StringTokenizer contextKeyTokenizer = new StringTokenizer(protectionKey.trim(),
                ":");
        ArrayList<String> contextKeys = new ArrayList<String>();

        while (contextKeyTokenizer.hasMoreTokens()) {
            contextKey = contextKeyTokenizer.nextToken();
            // The list holds only keys up to and including the matching one when the success entry
            // is logged.
            contextKeys.add(contextKey); // For logging

            contextValue = dataContext.getValue(contextKey);

            // A null or blank context value cannot match and moves on to the next key.
            if ((contextValue == null) || (contextValue.trim().length() == 0)) {
                // No match if value is empty
                // Go to next key, OR LOGIC
                if (permissionLogHasSession(sessionID)) {
                    String logString = createFailureLogEntry(dataPolicyEntry,
                            group, "No DC Value for PolicyKey");
                    permissionLog.addPermissionLogEntryInfo(sessionID,
                        "Policy-Check", logString);
                }

                continue;
            }

            // The user is fetched again for each key; a null user makes every key skip, so the
            // result is DENIED.
            User user = Agent.getInstance().getUserObject(sessionID);
            String userFieldValue;

            try {
                if (user == null) {
                    continue;
                }

                // getDeclaredField finds only fields declared on the user's runtime class, not
                // inherited ones; key "ou" reads the field named ou.
                Field field = user.getClass().getDeclaredField(contextKey);
                // Unless the field is accessible from this class, field.get throws
                // IllegalAccessException, which is logged and the key skipped.
                Object fieldValue = field.get(user);

                if (fieldValue == null) {
                    continue;
                }

                userFieldValue = fieldValue.toString();
            } catch (NoSuchFieldException ncfExc) {
                Logger.error(LOGGER_NAME, "AGENTVALID10003", "User error",
                        "Error getting parameter", ncfExc);

                continue;
            } catch (IllegalAccessException illAccExc) {
                Logger.error(LOGGER_NAME, "AGENTVALID10003", "User error",
                        "Illegal Access while getting parameter", illAccExc);

                continue;
            }

            // Check if necessary role/group is covered by logged on values
            // Consider valid if logged on field holds value as a whole space-separated entry
            // (OU=OU1 OU=OU2 accepts read..OU=OU1)
            if ((" " + userFieldValue.trim() + " ").contains(" " + contextValue.trim() + " ")) {
                // Got match! Consider Authorized!
                HashMap<String, String> contextValues = new HashMap<String, String>();
                // The success entry records only the matching key and its value.
                contextValues.put(contextKey, contextValue);

                if (permissionLogHasSession(sessionID)) {
                    String logString = createSuccessLogEntry(dataPolicyEntry,
                            group, contextKeys, contextValues);
                    permissionLog.addPermissionLogEntryInfo(sessionID,
                        "Policy-Check", logString);
                }

                return IDataAuthorization.RESULT_GRANTED;
            } 
        }

        // Reached when no key matched, including keys made only of ":", which give no tokens.
        return IDataAuthorization.RESULT_DENIED;
    }
}
