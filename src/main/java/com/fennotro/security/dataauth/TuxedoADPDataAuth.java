/*
 * Grants data access when a value from caller-supplied map data equals a protected entity in the
 * session's policy data. The value is read under the key named by the policy entry. Without data
 * it throws AdditionalDataRequiredException carrying the policy entry's trimmed method name,
 * signalling that the data must be supplied first. Every entry for the key is searched regardless
 * of group. The permission log is loaded by reflection from configuration and refreshed through
 * the config listener, and each check copies it to a local once.
 */
package com.fennotro.security.dataauth;

import com.fennotro.security.UserPolicyData;
import com.fennotro.security.log.IPermissionLog;

import dk.melnovex.log.Logger;
import dk.melnovex.security.authorization.client.ACLEntry;
import dk.melnovex.security.authorization.client.AdditionalDataRequiredException;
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
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class TuxedoADPDataAuth implements IDataAuthorization, IConfigListener {

  private static final String loggerName = "AGENTVALID"; // NOI18N

  private IPermissionLog permissionLog = null;

  /**
   * Returns ABSTAIN when the key or its value is absent, DENIED when the session has no policy
   * data or nothing matches, and GRANTED on the first exact match.
   */
  public int isAccessAllowed(String sessionID, IDataContext context, ACLEntry aclEntry, DataPolicyEntry dpEntry, PermissionEntry pe, String group, Object data) throws PTException, OperationNotSupportedException {
	  IPermissionLog permissionLog = this.permissionLog;
	
	  // Fetch the data if this has not been done already
	  if (data == null) {
		  throw new AdditionalDataRequiredException("No data found - try ADP service call",
      (short)1, dpEntry.getMethodName().trim());
	  }
	  // Once supplied, data must be a HashMap; any other type fails this cast.
	  HashMap dataMap = (HashMap)data;

	  // Trimmed, so surrounding spaces don't break exact matching against map keys and protection
	  // keys; an empty key after trimming is not treated as missing.
	  String contextKey = dpEntry.getFilename();
	  if(contextKey != null)
	    contextKey = contextKey.trim();
	  if(contextKey == null) {
	    if(permissionLog!=null && permissionLog.hasPermissionLogEntry(sessionID)) {
	      String logEntry = logExecuteSuccessNoData(dpEntry,group,"No PolicyKey");
	      permissionLog.addPermissionLogEntryInfo(sessionID,"Policy-Check",logEntry);
	    }
	    return IDataAuthorization.RESULT_ABSTAIN;
	  }
	  
	  String contextValue = (String)dataMap.get(contextKey);
	
	
	  // A missing value abstains rather than denies; an empty string is not treated as missing and
	  // goes on to matching.
	  if(contextValue == null) {
		    if(permissionLog!=null && permissionLog.hasPermissionLogEntry(sessionID)) {
		      String logEntry = logExecuteSuccessNoData(dpEntry,group,"No PolicyValue");
		      permissionLog.addPermissionLogEntryInfo(sessionID,"Policy-Check",logEntry);
		    }
		    return IDataAuthorization.RESULT_ABSTAIN;
		  } 
	
	  
	  
    // Make sure that the UserPolicyData contains data for this PolicyKey
    
    UserPolicyData[] upds = readUserPolicyData(sessionID, contextKey);
    // Null only when the session holds no policy data; an empty filtered array falls through the
    // loop and ends in DENIED.
    if(upds == null) {
      if(permissionLog!=null && permissionLog.hasPermissionLogEntry(sessionID)) {
        String logEntry = logExecuteFailure(dpEntry,group,"No UPD for PolicyKey");
        permissionLog.addPermissionLogEntryInfo(sessionID,"Policy-Check",logEntry);
      }
      return IDataAuthorization.RESULT_DENIED;
    }
	    
    // Access is allowed if one of the protected entities of any of the UPDs
    // matches the value from the data
    
    for(int i=0; i<upds.length; i++) {
        UserPolicyData ourUpd = upds[i];
    
	    String protectedEntities = ourUpd.usiProtectedEntities;
	    // Entities may be split by semicolons or commas, and the value must equal one exactly,
	    // with no wildcard. Example: "10,20;30" grants value "20" but denies "2".
	    StringTokenizer st = new StringTokenizer (protectedEntities, ";,");
	    while (st.hasMoreTokens()){
	    	String protectedEntity = st.nextToken();
	    	
	    	//If one UsiProtectedEntity is matching the return indicator
	        if(protectedEntity.equals(contextValue)){
	          if(permissionLog!=null && permissionLog.hasPermissionLogEntry(sessionID)) {
	            String logEntry = logExecuteSuccess(dpEntry,group,ourUpd,protectedEntity);
	            permissionLog.addPermissionLogEntryInfo(sessionID,"Policy-Check",logEntry);
	          }
	          return IDataAuthorization.RESULT_GRANTED;
	        }	
	    }    
    }
	    // Reached only when no entity of any filtered entry matched.
	    if(permissionLog!=null && permissionLog.hasPermissionLogEntry(sessionID)) {
	    	String logEntry = logExecuteFailure(dpEntry,group,"No matching UPD for PolicyKey");
	        permissionLog.addPermissionLogEntryInfo(sessionID,"Policy-Check",logEntry);
	      }
	      return IDataAuthorization.RESULT_DENIED;
  }

  /**
   * Left empty because the compared value is read from the data argument, not from the context.
   */
  public void obtainDataContext(String sessionID, IDataContext context, ACLEntry aclEntry, DataPolicyEntry dpEntry, Object data) throws PTException {	  
  }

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
   * Records the protection key and matched entity, e.g. "Pol:Success;Role=clerk,branch(20)}".
   */
  private String logExecuteSuccess(DataPolicyEntry dpEntry, String role, UserPolicyData upd, String updEntity) {
    StringBuffer sb = new StringBuffer();
    sb.append(dpEntry.getPolicyName());
    sb.append(":Success;Role=");
    sb.append(role);
    sb.append("," + upd.getUsiProtectionKey() + "(");
    sb.append(updEntity);
    sb.append(")");
    sb.append("}");
    return sb.toString();
  }

  private UserPolicyData[] readUserPolicyData(String session) throws PTException {
    // There is no test branch; this always reads the agent's session state object.
    return (UserPolicyData[]) Agent.getExtendedInstance().getStateObject(session, "userpolicydata");

  }

  // Returns the UserPolicyData entries whose protection key matches the given key
  private UserPolicyData[] readUserPolicyData(String session, String protectionKey) throws PTException {
    UserPolicyData[] upd = readUserPolicyData(session);
    // Null is passed on to mark that the session has no policy data.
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
   * Applies the current configuration once, then registers for updates; a configuration error
   * leaves logging off until one arrives.
   */
  public TuxedoADPDataAuth() {
    try {
        configUpdated(Agent.getInstance().getConfiguration());
      } catch (ConfigurationException e) {
        Logger.error(loggerName, "AGENTVALID10002", "Configuration error", "Error getting configuration");
      }
      Agent.getInstance().addConfigListener(this);
  }


  /**
   * Swaps the log only when the class name changes; blank turns it off. A load failure is rethrown
   * and keeps the old log.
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
   * Named-configuration updates are ignored.
   */
  public void configUpdated(String name, Properties properties) {
  }
}
