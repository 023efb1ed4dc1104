/*
 * Grants access when any one of several semicolon-separated protection keys passes the inherited
 * DataAuth check. isAccessAllowed splits the policy entry's protection key, builds a copy of the
 * entry for each part with that part in its filename, and asks the superclass about each copy. The
 * first GRANTED wins; otherwise DENIED is returned if any part was denied, and ABSTAIN if none
 * was. getContextKeys flattens a key on both ";" and ":" so that every context key named anywhere
 * in it is listed.
 */
package com.fennotro.security.dataauth;

import dk.melnovex.security.authorization.client.ACLEntry;
import dk.melnovex.security.authorization.client.DataPolicyEntry;
import dk.melnovex.security.authorization.client.IDataAuthorization;
import dk.melnovex.security.authorization.client.IDataContext;
import dk.melnovex.security.authorization.client.OperationNotSupportedException;
import dk.melnovex.security.authorization.client.PermissionEntry;
import dk.melnovex.security.passticket.PTException;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * OR-Logic for data authorization
 *
 */
public class DataAuthOrLogic extends DataAuth {
    /**
     * Separates alternative protection keys; ":" separates context keys within one of them.
     */
    private static final String PK_KEYS_SEPARATOR = ";";

    @Override
    public int isAccessAllowed(String sessionID, IDataContext dataContext,
        ACLEntry aclEntry, DataPolicyEntry dataPolicyEntry,
        PermissionEntry permissionEntry, String group, Object data)
        throws PTException, OperationNotSupportedException {

        String protectionKey = getProtectionKey(dataPolicyEntry);

        // A null or blank key makes the rule abstain; the success-without-data entry is logged
        // only when the permission log tracks this session.
        if ((protectionKey == null) || (protectionKey.trim().length() == 0)) {
            if (permissionLogHasSession(sessionID)) {
                String logString = createSuccessNoDataLogEntry(dataPolicyEntry,
                        group, "No PolicyKey");
                permissionLog.addPermissionLogEntryInfo(sessionID,
                    "Policy-Check", logString);
            }

            return IDataAuthorization.RESULT_ABSTAIN; // No data to match, ignore rule
        }

        // StringTokenizer skips empty tokens, so "a;;b" yields "a" and "b"; single tokens are not
        // trimmed.
        StringTokenizer pkTokenizer = new StringTokenizer(protectionKey.trim(),
                PK_KEYS_SEPARATOR);
        boolean oneDenied = false;

        while (pkTokenizer.hasMoreTokens()) {
            // Each protection key is checked through its own copy of the policy entry
            String pk = pkTokenizer.nextToken();
            // A copy keeps the caller's entry unchanged; only the fields set below are carried
            // over, with the current key put in as the filename.
            DataPolicyEntry newDpe = new DataPolicyEntry();
            newDpe.setAdpReference(dataPolicyEntry.getAdpReference());
            newDpe.setClassName(dataPolicyEntry.getClassName());
            newDpe.setDataKey(dataPolicyEntry.getDataKey());
            newDpe.setDataValue(dataPolicyEntry.getDataValue());
            newDpe.setFilename(pk);
            newDpe.setMethodName(dataPolicyEntry.getMethodName());
            newDpe.setPolicyName(dataPolicyEntry.getPolicyName());
            newDpe.setProgramType(dataPolicyEntry.getProgramType());

            // For keys "ou;dept": ou DENIED and dept GRANTED gives GRANTED; ou DENIED and dept
            // ABSTAIN gives DENIED; both ABSTAIN gives ABSTAIN.
            int result = super.isAccessAllowed(sessionID, dataContext,
                    aclEntry, newDpe, permissionEntry, group, data);

            if (result == IDataAuthorization.RESULT_GRANTED) {
                // Stops at the first grant, so later keys are never checked.
                return IDataAuthorization.RESULT_GRANTED;
            }

            if (result == IDataAuthorization.RESULT_DENIED) {
                oneDenied = true;
            }
        }

        if (oneDenied) {
            return IDataAuthorization.RESULT_DENIED;
        }

        // Also reached when the key held only separators, such as ";;", since then no key was
        // checked.
        return IDataAuthorization.RESULT_ABSTAIN;
    }

    @Override
    protected ArrayList getContextKeys(final String protectionKey) {
        // A null key gives an empty list; "a:b;c" gives a, b and c, with each ";" segment trimmed
        // as a whole but its ":" parts not trimmed.
        StringTokenizer contextKeyTokenizer = new StringTokenizer(protectionKey == null ? "" : protectionKey.trim(),
                PK_KEYS_SEPARATOR);
        ArrayList contextKeys = new ArrayList();

        while (contextKeyTokenizer.hasMoreTokens()) {
            String possibleContextKey = contextKeyTokenizer.nextToken();

            StringTokenizer orLogicContextTokenizer = new StringTokenizer(possibleContextKey.trim(),
                    ":");

            while (orLogicContextTokenizer.hasMoreTokens()) {
                contextKeys.add(orLogicContextTokenizer.nextToken());
            }
        }

        return contextKeys;
    }
}
