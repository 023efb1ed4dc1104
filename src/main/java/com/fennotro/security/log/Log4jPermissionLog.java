package com.fennotro.security.log;

import dk.melnovex.log.Logger;
import dk.melnovex.security.passticket.User;
import dk.melnovex.security.utils.UniqueId;

import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Writes permission decisions to the log4j category "permission". accessGranted and accessDenied
 * log one line at once. begin, add and end collect an entry per session ID and log it once the
 * result is known. Entries are kept per thread, so begin, add and end for one session must run on
 * the same thread.
 */
public class Log4jPermissionLog implements IPermissionLog {

    /** Log4j category to be used for logging, defined category name is "permission" */
    private static Category cat = Category.getInstance("permission");

    private final static String loggerName = "PERMLOG";

    /** A singleton instance */
    private static IPermissionLog permissionLog = null;

    /** Thread safe list for keeping log that will be logged when access request has been determined */
    private static ThreadLocal outstandingLogEntries = new ThreadLocal();

    /** Monitor object for singleton instance */
    private static byte[] monitor = new byte[1];

    /**
     * hidden class for storing session/permission data
     */
    private class LogEntry {
        String sessionId;
        String userId;
        String aclName;
        Vector properties = new Vector();

        LogEntry(String sessionId, String userId, String aclName) {
            this.sessionId = sessionId;
            this.userId = userId;
            this.aclName = aclName;
        }
    }

    private class LogEntryProperty {
        String key;
        String value;

        LogEntryProperty(String key, String value) {
            this.key = key;
            this.value = value;
        }

    }

    /** Singleton instance */
    public static IPermissionLog getInstance() {
        // Locking on monitor makes concurrent first calls create only one instance.
        synchronized (monitor) {
            if (permissionLog == null) {
                permissionLog = new Log4jPermissionLog();
            }
        }
        return permissionLog;
    }

    /**
     * Tell the permission log a user was denied access to a resource.
     *
     * @param ptUser    the user that was denied access
     * @param aclName   the name of the ACL the user was denied access to.
     * @param permission the name of the permission demanded
     */
    public void accessDenied(User ptUser, String aclName, String permission) {
        StringBuffer sb = new StringBuffer();

        sb.append("User: ");
        // ptUser must be non-null. A null userid or permission is written as "null".
        sb.append(ptUser.userid);
        sb.append(" was denied ");
        sb.append(permission);
        sb.append(" permission for: ");
        sb.append(aclName);

        // Logged line looks like "<ip>: <sessionID>: User: <userid> was denied <permission>
        // permission for: <aclName>".
        logPermission(ptUser, sb);
    }

    /**
     * Tell the permission log a user was granted access to a resource.
     *
     * @param ptUser    the user that was granted access
     * @param aclName   the name of the ACL the user was granted access to.
     * @param permission the name of the permission demanded
     */
    public void accessGranted(User ptUser, String aclName, String permission) {
        StringBuffer sb = new StringBuffer();

        sb.append("User: ");
        sb.append(ptUser.userid);
        sb.append(" was granted ");
        sb.append(permission);
        sb.append(" permission for: ");
        sb.append(aclName);

        logPermission(ptUser, sb);
    }


    public void setConfiguration(Properties props) {
    }

    /**
     * Each thread gets its own map keyed by session ID, created on first use. The map stays on the
     * thread; only its entries are removed.
     */
    private synchronized HashMap getLogEntries() {
        HashMap entries = (HashMap) outstandingLogEntries.get();
        if (entries == null) {
            entries = new HashMap();
            outstandingLogEntries.set(entries);
        }
        return entries;
    }

    public void beginPermissionLogEntry(String sessionID, String userId, String aclName) {
        // Find if current thread has entries for sessionID already
        HashMap entries = getLogEntries();
        // A second begin for the same session on this thread warns and replaces the entry,
        // dropping any properties already added.
        if (entries.get(sessionID) != null) {
            Logger.warn(
                    Log4jPermissionLog.loggerName,
                    "PERMLOG20001",
                    "Current thread already running permission checking for " + sessionID + " - overwriting entry.");
        }

        // Initialize list of individual Properties for current session
        LogEntry entry = new LogEntry(sessionID, userId, aclName);

        // Place LogEntry on current thread
        entries.put(sessionID, entry);
    }

    public void endPermissionLogEntry(String sessionID, boolean authResult) {
        // Find if current thread has entries for sessionID already
        HashMap entries = getLogEntries();
        // End without a matching begin on this thread only warns, and nothing goes to the
        // permission category.
        if (entries.get(sessionID) == null) {
            Logger.warn(
                    Log4jPermissionLog.loggerName,
                    "PERMLOG20002",
                    "Current thread aren't running permission checking for " + sessionID + " - returning from endPermissionLogEntry.");
            return;
        }

        // Use data from LogEntry to log current permission checking
        LogEntry entry = (LogEntry) entries.get(sessionID);

        StringBuffer sb = new StringBuffer();
        sb.append(entry.sessionId);
        sb.append("@");
        // The address after "@" comes from UniqueId applied to the session ID.
        sb.append(new UniqueId(entry.sessionId).getIP());
        sb.append(" - User ");
        sb.append(entry.userId);
        sb.append(" was ");
        sb.append(authResult ? "granted" : "denied");
        sb.append(" access to ");
        sb.append(entry.aclName);
        sb.append(" (");
        Vector props = entry.properties;
        // Properties print in the order added, comma separated. For example a=1 then b=2 give
        // "(a=1, b=2)", and no properties give "()".
        for (int i = 0; i < props.size(); i++) {
            LogEntryProperty prop = (LogEntryProperty) props.get(i);
            sb.append(prop.key);
            sb.append("=");
            sb.append(prop.value);

            if (i < props.size() - 1) {
                sb.append(", ");
            }
        }
        sb.append(")");
        // Logged at INFO. The entry is removed afterwards, so the session can begin again without
        // a warning.
        cat.info(sb.toString());

        // Remove entrylist from current thread
        entries.remove(sessionID);
    }

    public boolean hasPermissionLogEntry(String sessionID) {
        // Find if current thread has entries for sessionID already
        HashMap entries = getLogEntries();
        return (entries.get(sessionID) != null);
    }

    public void addPermissionLogEntryInfo(String sessionID, String key, String value) {
        // Find if current thread has entries for sessionID already
        HashMap entries = getLogEntries();
        // Info for a session with no open entry on this thread is discarded with a warning.
        if (entries.get(sessionID) == null) {
            Logger.warn(
                    Log4jPermissionLog.loggerName,
                    "PERMLOG20003",
                    "Current thread aren't running permission checking for " + sessionID + " - returning from addPermissionLogEntryInfo.");
            return;
        }

        // Add new LogEntry property
        LogEntry entry = (LogEntry) entries.get(sessionID);
        // Duplicate keys are kept and each is printed in turn.
        entry.properties.add(new LogEntryProperty(key, value));
    }

    /*

       ---------------
       private methods
       ---------------

    */

    private void logPermission(User ptUser, StringBuffer sbMsg) {
        StringBuffer sb = new StringBuffer();

        // ptUser.sessionID feeds both the address lookup and the printed session.
        sb.append(new UniqueId(ptUser.sessionID).getIP());
        sb.append(": ");
        sb.append(ptUser.sessionID);
        sb.append(": ");
        sb.append(sbMsg);
        cat.info(sb.toString());
    }

}
