/*
 * Reads permission-log settings from Properties. getPermissionLog turns a class name into an
 * IPermissionLog through that class's static getInstance method. It keeps the passed log when its
 * class already matches, and returns null when no class is set. getPermissionLogCheckACLs splits a
 * semicolon-separated ACL list.
 */
package com.fennotro.security.log.util;

import com.fennotro.security.log.IPermissionLog;

import java.lang.reflect.Method;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class PermissionLogConfigUtil {

    public final static String PERMISSION_LOG_CLASS = "permissionLogClass";
    public final static String PERMISSION_LOG_CHECK_ACLS = "permissionLogCheckACLs";

    public static IPermissionLog getPermissionLog(Properties props, IPermissionLog permissionLog) throws RuntimeException {
        // Check if we should load permissionlog
        String permissionLogClass = props.getProperty(PERMISSION_LOG_CLASS);
        if (permissionLogClass != null) {
            permissionLogClass = permissionLogClass.trim();
        }

        // A missing or blank class name drops any log passed in.
        if (permissionLogClass == null || permissionLogClass.length() == 0) {
            // cleanup old
            permissionLog = null;
        }
        else if (permissionLog == null || (!permissionLog.getClass().getName().equals(permissionLogClass))) {
            // Reached only when no log exists or the configured class differs, for example when
            // switching from DummyPermissionLog to Log4jPermissionLog.
            try {
                // use getInstance for singleton classes
                //
                // NOTE: getInstance() only creates an instance if not allready created!
                //
                Method m = Class.forName(permissionLogClass).getMethod("getInstance", null);
                permissionLog = (IPermissionLog) m.invoke(null, null);
            }
            catch (Throwable e) {
                // Any failure, such as an unknown class, no getInstance method or a failed cast,
                // becomes an unchecked exception.
                throw new RuntimeException("Unable to load permissionlog class", e);
            }
        }

        // return permissionlog to use
        return permissionLog;
    }

    public static String[] getPermissionLogCheckACLs(Properties props) {
        String acls = props.getProperty(PERMISSION_LOG_CHECK_ACLS);
        // Stays null when the property is absent. A value made only of separators gives an empty
        // array.
        String[] permissionLogCheckACLs = null;

        if (acls != null) {
            StringTokenizer st = new StringTokenizer(acls, ";");
            Vector list = new Vector();
            while (st.hasMoreTokens()) {
                // Each token is trimmed and blank ones are dropped, so " a ; ;b" yields {"a","b"}.
                acls = st.nextToken().trim();
                if (!"".equals(acls)) {
                    list.add(acls);
                }
            }
            permissionLogCheckACLs = new String[list.size()];
            list.toArray(permissionLogCheckACLs);
        }

        return permissionLogCheckACLs;
    }

}
