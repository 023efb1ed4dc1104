/*
 * Decides whether a session may reach a piece of data. It takes the value stored under the key
 * named by the policy entry and compares it with the protected entities of the session's policy
 * data for that key. First it picks a policy data entry whose role name is an
 * application-qualified group, and falls back to an entry with no role. `obtainDataContext` fills
 * the context beforehand, either from a Hashtable or from session state variables. A permission
 * log is loaded by reflection from configuration and swapped on every config update. Each check
 * copies the log into a local once, so a single decision uses one instance.
 */
package com.fennotro.security.dataauth;

import com.fennotro.security.UserPolicyData;
import com.fennotro.security.log.IPermissionLog;

import dk.melnovex.log.Logger;
import dk.melnovex.security.authorization.client.ACLEntry;
import dk.melnovex.security.authorization.client.DataPolicyEntry;
import dk.melnovex.security.authorization.client.IDataAuthorization;
import dk.melnovex.security.authorization.client.IDataContext;
import dk.melnovex.security.authorization.client.OperationNotSupportedException;
import dk.melnovex.security.authorization.client.PermissionEntry;
import dk.melnovex.security.exception.ConfigurationException;
import dk.melnovex.security.passticket.Agent;
import dk.melnovex.security.passticket.IConfigListener;
import dk.melnovex.security.passticket.PTException;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class TermsDataAuth implements IDataAuthorization, IConfigListener {

  private static final String loggerName = "AGENTVALID"; // NOI18N

  /**
   * Replaced by `configUpdated`; null means no permission entries are written.
   */
  private IPermissionLog permissionLog = null;

  /**
   * Set only by the package-private constructor; when true, application names and policy data come
   * from `testConfig` rather than the Agent.
   */
  boolean test = false;
  Hashtable testConfig = null;

  /**
   * Returns ABSTAIN when the policy entry names no key. Returns DENIED when policy data, the
   * context value or a usable entry is missing, or no entity matches, and GRANTED otherwise. Each
   * outcome is logged only if a log is configured and already holds an entry for the session.
   */
  public int isAccessAllowed(String sessionID, IDataContext context, ACLEntry aclEntry, DataPolicyEntry dpEntry, PermissionEntry pe, String group, Object data) throws PTException, OperationNotSupportedException {

    // Read PolicyKey from DPEntry and make sure that the UserPolicyData contains data
    // for this PolicyKey
    IPermissionLog permissionLog = this.permissionLog;
    // The policy entry's filename field carries the policy key, used both to filter policy data
    // and to read the context value.
    String contextKey = dpEntry.getFilename();
    if(contextKey == null) {
      if(permissionLog!=null && permissionLog.hasPermissionLogEntry(sessionID)) {
        String logEntry = logExecuteSuccessNoData(dpEntry,group,"No PolicyKey");
        permissionLog.addPermissionLogEntryInfo(sessionID,"Policy-Check",logEntry);
      }
      return IDataAuthorization.RESULT_ABSTAIN;
    }
    // Null means the session has no policy data at all. An empty array means data exists, but none
    // for this key; it passes here and is denied later when no entry can be chosen.
    UserPolicyData[] upds = readUserPolicyData(sessionID, contextKey);
    if(upds == null) {
      if(permissionLog!=null && permissionLog.hasPermissionLogEntry(sessionID)) {
        String logEntry = logExecuteFailure(dpEntry,group,"No UPD for PolicyKey");
        permissionLog.addPermissionLogEntryInfo(sessionID,"Policy-Check",logEntry);
      }
      return IDataAuthorization.RESULT_DENIED;
    }

    // Read the value belonging to the PolicyKey from the DataContext and return
    // not allowed if no value is found
    String contextValue = context.getValue(contextKey);
    // An empty string counts as missing, so it denies rather than comparing.
    if(contextValue == null || contextValue.length() == 0) {
      if(permissionLog!=null && permissionLog.hasPermissionLogEntry(sessionID)) {
        String logEntry = logExecuteFailure(dpEntry,group,"No DC Value for PolicyKey");
        permissionLog.addPermissionLogEntryInfo(sessionID,"Policy-Check",logEntry);
      }
      return IDataAuthorization.RESULT_DENIED;
    }

    UserPolicyData ourUpd = null;

    String applicationNames;
    try {
      // A configuration error leaves the list empty, so no application-qualified match is tried
      // and only the role-less fallback remains.
      if(! test)
        applicationNames = Agent.getInstance().getConfiguration().getProperty("applicationName", "");
      else {
        applicationNames = (String) testConfig.get("applicationNames");
      }
    } catch (ConfigurationException e) {
      applicationNames="";
    }
    StringTokenizer st = new StringTokenizer(applicationNames,";");
    // Applications are tried in list order and the first match wins. Example: names "a;b" and
    // group "clerk" build "a:clerk", then "b:clerk". A group already containing a colon, such as
    // "b:clerk", is compared as given for each application.
    while(ourUpd == null && st.hasMoreTokens()) {
      String appname = st.nextToken();

    // Choose the UserPolicyData with the same groupname
    StringBuffer sb = new StringBuffer();
    if(group.indexOf(":") == -1) {
      sb.append(appname);
      sb.append(':');
    }
    sb.append(group);
    if(Logger.isDebugEnabled(loggerName))
      Logger.debug(loggerName, "AGENTVALID40001", "Looking for UPD matching the appname:group: " + sb);
    // The comparison is exact and case sensitive; the first matching entry in array order is kept.
    for(int i=0; ourUpd == null && i<upds.length; i++) {
      if(sb.toString().equals(upds[i].getUsiRoleName())) {
        if(Logger.isDebugEnabled(loggerName))
          Logger.debug(loggerName, "AGENTVALID40002", "UPD at index " + String.valueOf(i) + " matches the wanted appname:group: " + sb);
        ourUpd = upds[i];
      }
    }
    }

    // Choose the UserPolicyData without groupname
    for(int i=0; ourUpd == null && i<upds.length; i++) {
      // This only runs when no role matched; an entry whose role name is null or empty applies to
      // any group.
      if(upds[i].getUsiRoleName() == null || upds[i].getUsiRoleName().length() == 0) {
        if(Logger.isDebugEnabled(loggerName))
          Logger.debug(loggerName, "AGENTVALID40003", "No UPD which matches the group found. Choosing an UPD with no role attachment.");
        ourUpd = upds[i];
      }
    }

    // Return no access if no valid UserPolicyData was found
    if(ourUpd == null) {
      if(Logger.isDebugEnabled(loggerName))
        Logger.debug(loggerName, "AGENTVALID40004", "No valid UPD found. Denying access.");
      if(permissionLog!=null && permissionLog.hasPermissionLogEntry(sessionID)) {
        String logEntry = logExecuteFailure(dpEntry,group,"No UPD for PolicyKey+Role");
        permissionLog.addPermissionLogEntryInfo(sessionID,"Policy-Check",logEntry);
      }
      return IDataAuthorization.RESULT_DENIED;
    }

    // Return allow if the value is exactly matched
    if(contextValue.equals(ourUpd.getUsiProtectedEntities())) {
      if(permissionLog!=null && permissionLog.hasPermissionLogEntry(sessionID)) {
        String logEntry = logExecuteSuccess(dpEntry,group,ourUpd,contextKey,contextValue);
        permissionLog.addPermissionLogEntryInfo(sessionID,"Policy-Check",logEntry);
      }
      return IDataAuthorization.RESULT_GRANTED;
    }

    // Compare the value from the DataContext against the value from the UserPolicyData
    st = new StringTokenizer(ourUpd.getUsiProtectedEntities(),";");
    // Each semicolon-separated entity is checked, and "*" grants any non-empty value. Example:
    // entities "10;20;*" grant value "99" through the wildcard, while "10;20" deny it.
    while(st.hasMoreTokens()) {
      String value = st.nextToken();
      if(value.equals("*") || value.equals(contextValue)) {
        if(permissionLog!=null && permissionLog.hasPermissionLogEntry(sessionID)) {
          String logEntry = logExecuteSuccess(dpEntry,group,ourUpd,contextKey,contextValue);
          permissionLog.addPermissionLogEntryInfo(sessionID,"Policy-Check",logEntry);
        }
        return IDataAuthorization.RESULT_GRANTED;
      }
    }

    // No match - blocking
    if(permissionLog!=null && permissionLog.hasPermissionLogEntry(sessionID)) {
      String logEntry = logExecuteFailure(dpEntry,group,"Unmatched Value for PolicyKey");
      permissionLog.addPermissionLogEntryInfo(sessionID,"Policy-Check",logEntry);
    }
    return IDataAuthorization.RESULT_DENIED;
  }

  /**
   * A Hashtable argument is copied key by key as strings. Otherwise, session state variables
   * prefixed "dc_" are copied with the prefix stripped, e.g. "dc_branch" becomes "branch".
   */
  public void obtainDataContext(String sessionID, IDataContext context, ACLEntry aclEntry, DataPolicyEntry dpEntry, Object data) throws PTException {
    if(data instanceof Hashtable) {
      Hashtable ht = (Hashtable) data;
      Enumeration keys = ht.keys();
      while(keys.hasMoreElements()) {
        Object key = keys.nextElement();
        context.setValue(key.toString(),ht.get(key).toString());
      }
    } else {
      String[] keys = Agent.getInstance().getStateVariableKeys(sessionID);
      // A null key array adds nothing to the context.
      for(int i=0;keys!=null && i<keys.length;i++)
        if(keys[i].startsWith("dc_"))
          context.setValue(keys[i].substring(3),Agent.getInstance().getStateVariable(sessionID,keys[i]));
    }
  }

  /**
   * Produces entries such as "Pol:Failure;Role=clerk(No UPD for PolicyKey)".
   */
  private String logExecuteFailure(DataPolicyEntry dpEntry, String role, String reason) {
    StringBuffer sb = new StringBuffer();
    sb.append(dpEntry.getPolicyName());
    sb.append(":Failure;Role=");
    sb.append(role);
    sb.append("(");
    sb.append(reason);
    sb.append(")");
    return sb.toString();
  }

  /**
   * Same shape as the failure entry but marked Success; used when access is decided without
   * comparing any data.
   */
  private String logExecuteSuccessNoData(DataPolicyEntry dpEntry, String role, String reason) {
    StringBuffer sb = new StringBuffer();
    sb.append(dpEntry.getPolicyName());
    sb.append(":Success;Role=");
    sb.append(role);
    sb.append("(");
    sb.append(reason);
    sb.append(")");
    return sb.toString();
  }

  /**
   * Records the compared key and value; the chosen policy data is accepted but not written into
   * the entry.
   */
  private String logExecuteSuccess(DataPolicyEntry dpEntry, String role, UserPolicyData upd, String contextKey, String contextValue) {
    StringBuffer sb = new StringBuffer();
    sb.append(dpEntry.getPolicyName());
    sb.append(":Success;Role=");
    sb.append(role);
    sb.append(",Data={DC(");
    sb.append(contextKey);
    sb.append(")=");
    sb.append(contextValue);
    sb.append("}");
    return sb.toString();
  }

  /**
   * Reads the session's full policy data array stored as state object "userpolicydata"; test mode
   * reads the same key from `testConfig` and warns on every call.
   */
  private UserPolicyData[] readUserPolicyData(String session) throws PTException {
    if(! test) {
      return (UserPolicyData[]) Agent.getExtendedInstance().getStateObject(session, "userpolicydata");
    } else {
      Logger.warn(loggerName, "AGENTVALID00000", "Running in debug/test mode");
      return (UserPolicyData[]) testConfig.get("userpolicydata");
    }
  }

  // Returns the UserPolicyData entries whose protection key matches the given key
  private UserPolicyData[] readUserPolicyData(String session, String protectionKey) throws PTException {
    UserPolicyData[] upd = readUserPolicyData(session);
    // Null is passed on so the caller can tell "no data" apart from "no data for this key".
    if(upd == null) return null;
    Vector v = new Vector();
    for(int i=0;i<upd.length;i++)
      if(upd[i].getUsiProtectionKey().equals(protectionKey))
        v.addElement(upd[i]);
    upd = new UserPolicyData[v.size()];
    v.copyInto(upd);
    return upd;
  }

  /**
   * Applies the current configuration once, then registers for later updates. On a configuration
   * error the instance still registers, with permission logging off until an update arrives.
   */
  public TermsDataAuth() {
    try {
        configUpdated(Agent.getInstance().getConfiguration());
      } catch (ConfigurationException e) {
        Logger.error(loggerName, "AGENTVALID10002", "Configuration error", "Error getting configuration");
      }
      Agent.getInstance().addConfigListener(this);
  }

  /**
   * Bypasses the Agent, so no permission log is loaded and no config updates are received.
   */
  TermsDataAuth(Hashtable testConfig) {
    Logger.warn(loggerName, "AGENTVALID00000", "Running in debug/test mode");
    test = true;
    this.testConfig = testConfig;
  }

  /**
   * Reloads the permission log only when the configured class name differs from the current
   * instance's class, so an unchanged setting keeps the existing instance. A blank or absent
   * setting turns logging off. The class needs a static no-argument `getInstance`; any failure is
   * logged and rethrown as RuntimeException, and the previous log stays in place.
   */
  public void configUpdated(Properties props) {
    String permissionLogClass = props.getProperty("permissionLogClass");
    if(permissionLogClass != null)
      permissionLogClass = permissionLogClass.trim();
    if(permissionLogClass != null && permissionLogClass.length() != 0) {
      if(permissionLog == null ||
         ! permissionLog.getClass().getName().equals(permissionLogClass)) {
        if(Logger.isDebugEnabled(loggerName))
          Logger.debug(loggerName, "AGENTVALID40006", "Using PermissionLog: " + permissionLogClass);
        try {
          Method m = Class.forName(permissionLogClass).getMethod("getInstance");
          permissionLog = (IPermissionLog)m.invoke(null);
        } catch(Throwable e) {
          Logger.error(loggerName, "AGENTVALID10001", "Configuration error or classpath problem", "Unable to load revisionlog class", e);
          throw new RuntimeException("Unable to load permissionlog class: " + e.toString());
        }
      }
    } else {
      permissionLog = null;
    }
  }

  /**
   * Named-configuration updates are ignored; only the global properties drive this class.
   */
  public void configUpdated(String name, Properties properties) {
  }
}
