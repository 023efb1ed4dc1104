/*
 * Decides data-level access by checking that the session's user has accepted a
 * terms-and-conditions entity that matches the policy's terms name and major version, optionally
 * tied to a customer code. isAccessAllowed runs a fixed chain of checks that can each abstain
 * early. It grants on the first matching user policy data entity, and otherwise logs a failure and
 * throws AdditionalDataRequiredException carrying the terms name and app role. Request fields are
 * pulled from POSTDATA by rules that configUpdated builds, either global or per alternate server
 * name, with the per-server rules cached in ruleMap. When a permission log is configured, it
 * receives a line for each outcome.
 */
package com.fennotro.security.dataauth;

import com.fennotro.security.UserPolicyData;
import com.fennotro.security.log.IPermissionLog;
import com.fennotro.util.Pair;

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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class OcwDataAuth implements IDataAuthorization, IConfigListener
{

  /**
   * Logger category shared by every debug, info and error call in this class.
   */
  private static final String loggerName = "AGENTVALID";

  /**
   * Last properties passed to configUpdated; findSpecificRules reads the per-server rule keys from
   * it lazily.
   */
  private Properties configuration = new Properties();
  /**
   * Null disables all permission logging; otherwise the instance is loaded by reflection in
   * configUpdated.
   */
  private IPermissionLog permissionLog = null;
  /**
   * Global POSTDATA rules; null when none are configured or every configured rule was unusable.
   */
  private POSTDATARule postdataRules[] = null;
  /**
   * Cache from alternate server name to its parsed rules; only non-null rule arrays are stored,
   * and configUpdated replaces the map so stale rules are dropped.
   */
  private Hashtable	ruleMap = new Hashtable();

  /**
   * Splits a terms CN into name and version at the last occurrence, so "A=B=3" gives name "A=B"
   * and version "3".
   */
  public final static String NAMEVERSION_SEPERATOR = "=";

	/**
	 * Returns the text after the last separator, or null when there is none; "Terms=2.1" gives
	 * "2.1" and "Terms" gives null.
	 */
	private static String getVersionFromTermsCn(String cn)
	{
		int idx = cn.lastIndexOf(NAMEVERSION_SEPERATOR);
		if (idx == -1)
		{
			return null;
		}
		else
		{
			return cn.substring(cn.lastIndexOf(NAMEVERSION_SEPERATOR)+1, cn.length());
		}

	}

	/**
	 * Counterpart of getVersionFromTermsCn: returns the text before the last separator, or the
	 * whole CN when none is present.
	 */
	private static String getNameFromTermsCn(String cn)
	{
		int idx = cn.lastIndexOf(NAMEVERSION_SEPERATOR);
		if (idx == -1)
		{
			return cn;
		}
		else
		{
			return cn.substring(0, cn.lastIndexOf(NAMEVERSION_SEPERATOR));
		}

	}

  /**
   * Returns RESULT_ABSTAIN whenever the policy does not apply and RESULT_GRANTED on the first
   * matching user entity; otherwise it throws AdditionalDataRequiredException so the caller can
   * ask for acceptance. Each abstain reason is written to the permission log only when the session
   * already has a log entry.
   */
  @Override
  public int isAccessAllowed(String sessionID, IDataContext context, ACLEntry aclEntry,
                             DataPolicyEntry dpEntry, PermissionEntry pe, String group, Object data)
          throws PTException, OperationNotSupportedException
  {
  	boolean isEnabled = dpEntry.getIsEnabled();
  	if (!isEnabled)
  	{
  		if ((this.permissionLog != null) && permissionLog.hasPermissionLogEntry(sessionID))
  		{
  	    String logEntry = logExecuteSuccessNoData(dpEntry, group,"Policy not enabled");
  	    permissionLog.addPermissionLogEntryInfo(sessionID, "Policy-Check",logEntry);
      }
  		return IDataAuthorization.RESULT_ABSTAIN;
  	}

    // Only users whose name contains the organisation name are checked
    String userCn = Agent.getInstance().getUserName(sessionID);
    // Users whose name lacks the fixed organisation string are not subject to this policy at all.
    if (userCn.indexOf("Contoso Cargo") == -1)
    {
  		if ((this.permissionLog  != null) && permissionLog.hasPermissionLogEntry(sessionID))
  		{
  	    String logEntry = logExecuteSuccessNoData(dpEntry, group,"Not Contoso Cargo user");
  	    permissionLog.addPermissionLogEntryInfo(sessionID, "Policy-Check",logEntry);
      }
  	  return IDataAuthorization.RESULT_ABSTAIN;
    }

    // Get the contextKey for identifying user-profile
    // and get the needed user-profile-info from session
    String contextKey = dpEntry.getFilename();

    // When true, the matching user entity must also list the request's Customer_Code among its
    // accepted codes.
    boolean useCustomerCode = dpEntry.getRegisterCustomerCode();
    if (contextKey == null)
    {
  		if ((this.permissionLog != null) && permissionLog.hasPermissionLogEntry(sessionID))
  		{
  	    String logEntry = logExecuteSuccessNoData(dpEntry, group,"No PolicyKey");
  	    permissionLog.addPermissionLogEntryInfo(sessionID, "Policy-Check",logEntry);
      }
  		return IDataAuthorization.RESULT_ABSTAIN;
    }
    // The policy's filename acts as the protection key, and only the user's policy data with that
    // key are considered; a null or empty result means no grant is possible.
    UserPolicyData upds[] = readUserPolicyData(sessionID, contextKey);

    // Check if there are any Terms + Conditions enabled for this web application
    String[] allEnabledTermsCns = (String[]) Agent.getExtendedInstance().getStateObject(sessionID, "enabled_terms");

    // The session state "enabled_terms" supplies the name=version CNs of the terms currently in
    // force; without any, the check abstains.
    if (allEnabledTermsCns == null || allEnabledTermsCns.length == 0)
    {
  		if (this.permissionLog  != null && permissionLog.hasPermissionLogEntry(sessionID))
  		{
  		  String logEntry = logExecuteSuccessNoData(dpEntry, group,"No Enabled Terms");
  		  permissionLog.addPermissionLogEntryInfo(sessionID, "Policy-Check",logEntry);
      }
    	return IDataAuthorization.RESULT_ABSTAIN;
    }

    // Check if there is a termsName on the policy / ACL
    if (dpEntry.getMethodName() == null || dpEntry.getMethodName().equals(""))
    {
  		if (this.permissionLog  != null && permissionLog.hasPermissionLogEntry(sessionID))
  		{
  	    String logEntry = logExecuteSuccessNoData(dpEntry, group,"No Terms defined on policy");
  	    permissionLog.addPermissionLogEntryInfo(sessionID, "Policy-Check",logEntry);
      }
    	return IDataAuthorization.RESULT_ABSTAIN;
    }

		// The terms name is held in the policy's MethodName field. The policy's paramName and paramValue
		// are matched against the incoming data, which so far is only the POSTDATA.
		String policyTermsName = dpEntry.getMethodName().trim();
		// Filled later from the enabled terms whose name equals the policy terms name.
		String policyTermsMajorVersion =null;
		String paramName = dpEntry.getDataKey();
		// Blank key and value are normalised to null so the checks below treat them as unset.
		if (paramName != null) paramName = paramName.trim();
		if ("".equals(paramName)) paramName = null;
		String paramValue = dpEntry.getDataValue();
		if (paramValue != null) paramValue = paramValue.trim();
		if ("".equals(paramValue)) paramValue = null;

		// Fields extracted from POSTDATA by the configured rules; null when no rule matched.
		Hashtable additionalData = getAdditionalData(data);

		// With a DataKey set, the request must carry that field and its value must contain one of
		// the DataValue tokens, otherwise the policy abstains.
		if (paramName != null)
		{
			String policyCtxName = null;
			if (additionalData != null)
				policyCtxName = (String)additionalData.get(paramName);
			if (policyCtxName == null)
			{
		 		if (this.permissionLog  != null && permissionLog.hasPermissionLogEntry(sessionID))
  			{
  		    String logEntry = logExecuteSuccessNoData(dpEntry, group,"No data found for DataKey \""+paramName+"\"");
  		    permissionLog.addPermissionLogEntryInfo(sessionID, "Policy-Check",logEntry);
        }
		 		return IDataAuthorization.RESULT_ABSTAIN;
		 	}

  		boolean found = false;
		  if (paramValue != null)
  		{
  			// Tokens are split on comma or semicolon and matched as substrings, so DataValue
  			// "EU,US" matches data "EU-North". A null DataValue leaves found false, so the check
  			// abstains.
  			StringTokenizer st = new StringTokenizer(paramValue, ",;");
  			while (st.hasMoreTokens())
  			{
  				if (policyCtxName.indexOf(st.nextToken()) != -1)
  				{
  					found = true;
  					break;
  				}
  			}
  		}

			if (found == false)
  		{
 		   	if (this.permissionLog  != null && permissionLog.hasPermissionLogEntry(sessionID))
  	  	{
    		  String logEntry = logExecuteSuccessNoData(dpEntry, group,"DataValue \""+paramValue+"\" didn't match data \""+policyCtxName+"\"");
  		    permissionLog.addPermissionLogEntryInfo(sessionID, "Policy-Check",logEntry);
	      }
  		  return IDataAuthorization.RESULT_ABSTAIN;
  		}
		}

		// The customer code comes from the data context, which obtainDataContext fills from "dc_"
		// state variables and request data.
		String cc = null;
	   if (useCustomerCode)
    	 cc = context.getValue("Customer_Code");

		// Equivalent to "customer code not required, or present"; a required but missing code
		// skips the loop and falls through to the failure path.
		if (!useCustomerCode || (useCustomerCode && (cc != null)))
	  {
	  	// upds may be null when the session holds no policy data; the loop condition then ends the
	  	// loop at once.
	  	for (int i=0;upds != null && i<upds.length;i++)
	  	{
	  		// For each UPD
		  	UserPolicyData ourUpd = upds[i];
		  	String protectedEntities = ourUpd.getProtectedEntity();
		  	// A UPD may list several entities separated by semicolons or commas, each written as
		  	// name=version.
		  	StringTokenizer st = new StringTokenizer(protectedEntities, ";,");
		  	while (st.hasMoreTokens())
		  	{
		  		// For each of the protected entities defined in this UPD
		  		String nameversion = st.nextToken();
	  			String userTermsName = getNameFromTermsCn(nameversion);
	  			String userTermsVersion = getVersionFromTermsCn(nameversion);

	  	    // Let's get the version based on the major version number (ie. for 2.1 this would be 2)
  				for (int j=0; j<allEnabledTermsCns.length; j++)
  				{
  					// All enabled terms are rescanned for every entity; if several share the
  					// policy terms name, the last one that has a version sets the major version.
  					if (getNameFromTermsCn(allEnabledTermsCns[j]).equals(policyTermsName))
		  			{
		  				String version = getVersionFromTermsCn(allEnabledTermsCns[j]);
		  				if (version == null) continue;
		  				int dotIdx = version.indexOf('.');
		  				// The major part is the text before the first dot, so "2.1" gives "2", and
		  				// a version without a dot is used whole.
		  				policyTermsMajorVersion = (dotIdx == -1) ? version : version.substring(0, dotIdx);
		  			}
		  		}

	  			// Access is granted if the entity matches the policy's terms name and major version
			  		if (policyTermsName.equals(userTermsName) && policyTermsMajorVersion != null && userTermsVersion != null && (userTermsVersion.equals(policyTermsMajorVersion) || userTermsVersion.startsWith(policyTermsMajorVersion + ".")))
	  				{
	  					// Reached when the user version equals the major version or extends it
	  					// after a dot: major "2" accepts "2" and "2.4" but not "20". A required
	  					// customer code must then appear among the UPD's accepted codes.
	  					if (useCustomerCode)
	  					{
			  				String ccs[] = ourUpd.getAcceptedCustomerCodes();
			  				int ccIndex = 0;
			  				// The linear search leaves ccIndex equal to ccs.length when cc is
			  				// absent; this entity is then skipped with continue, and the next
			  				// entity or UPD is tried.
			  				for (;(ccIndex<ccs.length)&&(!cc.equals(ccs[ccIndex]));ccIndex++);
			  					if ((ccs.length == 0) ||
			  							(ccIndex == ccs.length))
			  						continue;
					  	}

			  		if ((this.permissionLog != null) && permissionLog.hasPermissionLogEntry(sessionID))
			      {
			        String logEntry = logExecuteSuccess(dpEntry, group, ourUpd, nameversion);
			        permissionLog.addPermissionLogEntryInfo(sessionID, "Policy-Check",logEntry);
			      } // End if permission log

	  				// First match wins; the remaining UPDs and entities are not examined.
	  				return IDataAuthorization.RESULT_GRANTED;
	  			}
		  	} // EOF: WHILE
	    } // EOF: FOR
    } // EOF: IF (allow)

   	// Reached when no entity matched, when a required customer code was missing, or when the UPD
   	// list was null or empty.
   	if ((this.permissionLog != null) && permissionLog.hasPermissionLogEntry(sessionID))
  	{
    	String logEntry = logExecuteFailure(dpEntry,group,"No match of Terms_Code for Policy");
  	  permissionLog.addPermissionLogEntryInfo(sessionID, "Policy-Check",logEntry);
    }

		// If the group has no appName: prefix, prefix it with the ACL's appName
		String appRole = null;
		// A group already written as app:role is used as is; otherwise the ACL's app name is
		// prefixed, so group "admin" under app "shop" becomes "shop:admin".
		if (group.indexOf(':') != -1)
			appRole = group;
		else
			appRole = aclEntry.getAppName() + ":" + group;
		Logger.debug(loggerName , "AGENTVALID1234", "Using appRole: " + appRole);

    // The third argument is a comma-separated list of key=value settings that the caller can use
    // to show the terms acceptance step.
    throw new AdditionalDataRequiredException(
    		"Terms and condition check failed",
    		(short) 1,
    		"termsName="+policyTermsName+",appRole="+appRole+",showConfirmationPage="+dpEntry.getShowConfirmationPage()+",registerCustomerCode="+dpEntry.getRegisterCustomerCode());
  }

  /**
   * Returns null when data is not a Hashtable or has no POSTDATA. Server-specific rules are tried
   * first, and the global rules run only if those yield null, so a specific rule that matched but
   * found no fields still blocks the fallback.
   */
  protected Hashtable getAdditionalData(Object data)
  {
    Hashtable additionalData = null;

    if ((data != null) && (data instanceof Hashtable))
    {
      String postdata = (String) ((Hashtable)data).get("POSTDATA");
      if (postdata == null)
        return additionalData;
      String alternateServerName = (String) ((Hashtable)data).get("AlternateServerName");
      POSTDATARule specificRules[] = null;
      if (alternateServerName != null)
        specificRules = findSpecificRules(alternateServerName);

      if ((alternateServerName != null) && (specificRules != null))
        additionalData = processRules(additionalData, postdata, specificRules);
      if ((additionalData == null) && (postdataRules != null))
        additionalData = processRules(additionalData, postdata, postdataRules);
    } // END IF ((data != null) && (data instanceof Hashtable))
    return additionalData;
  }

  /**
   * Parses "alternateserver.<name>.postdatarules" and the per-rule constraints and data keys in
   * the same format that configUpdated uses for global rules. A null result is not cached, so an
   * unconfigured server is re-read from configuration on each call.
   */
  private POSTDATARule[] findSpecificRules(String alternateServerName)
  {
    POSTDATARule []rules = null;

    if (ruleMap.containsKey(alternateServerName) )
      return (POSTDATARule []) ruleMap.get(alternateServerName);

    String additionalDataList = configuration.getProperty("alternateserver." + alternateServerName +".postdatarules");

    if (additionalDataList != null)
    {
      additionalDataList = additionalDataList.trim();
      if (!additionalDataList.equals(""))
      {
        Vector v = new Vector();

        StringTokenizer st = new StringTokenizer(additionalDataList, ",;");
        while (st.hasMoreTokens())
        {
          String s = st.nextToken().trim();

          String constraints = configuration.getProperty("alternateserver." + alternateServerName +".postdatarule."+s+".constraints", "");
          constraints = constraints.trim();
          if ((constraints == null) || ("".equals(constraints))) continue;
          String dataNames = configuration.getProperty("alternateserver." + alternateServerName +".postdatarule."+s+".data", "");
          dataNames = dataNames.trim();
          if ((dataNames == null) || ("".equals(dataNames))) continue;
          POSTDATARule rule = new POSTDATARule();

          {
            Vector vConstraints = new Vector();
            StringTokenizer stConstraints = new StringTokenizer(constraints, ",;");
            while (stConstraints.hasMoreTokens())
            {
              String constraint = stConstraints.nextToken().trim();
              if ("".equals(constraint)) continue;
              int equalsPos = constraint.indexOf('=');
              // Only positions above zero count, so "=x" is dropped, while "a=b=c" gives name "a"
              // and value "b=c".
              if (equalsPos > 0)
              {
                String name = constraint.substring(0, equalsPos);
                String value = constraint.substring(equalsPos+1);
                vConstraints.add(new Pair(name, value));
              } // End if
            } // End while
            // This continue leaves the block and moves to the next rule name, so a rule without a
            // usable constraint, or without data names, is never added.
            if (vConstraints.size()==0) continue;
            rule.constraints = new Pair[vConstraints.size()];
            vConstraints.copyInto(rule.constraints);
          } // End

          {
            Vector vDataNames = new Vector();
            StringTokenizer stDataNames = new StringTokenizer(dataNames, ",;");
            while (stDataNames.hasMoreTokens())
            {
              String dataName = stDataNames.nextToken().trim();
              if ("".equals(dataName)) continue;
              vDataNames.add(dataName);
            } // End while
            if (vDataNames.size()==0) continue;
            rule.dataNames = new String[vDataNames.size()];
            vDataNames.copyInto(rule.dataNames);
          } // End

          v.add(rule);
        } // End while

        if (v.size() > 0)
        {
          rules = new POSTDATARule[v.size()];
          v.copyInto(rules);
        } // End if
      }
    } // End if

    if (rules != null)
      ruleMap.put(alternateServerName, rules);

    return rules;
  }

  /**
   * Applies the rules in order and returns a new table for the first rule whose constraints all
   * hold; when none does, the input table is returned unchanged. POSTDATA is split on "&" and
   * values are compared raw, without decoding.
   */
  private Hashtable processRules(Hashtable  additionalData, String postdata, POSTDATARule[] rules)
  {
    for (int i=0; i<rules.length; i++)
    {
      //For each rule
      POSTDATARule postdataRule = rules[i];

      // Check constraints
      boolean allConstraintsSatisfied = true;
      for (int j=0; j<postdataRule.constraints.length; j++)
      {
        Pair constraint = postdataRule.constraints[j];
        String key = (String) constraint.first();
        String value = (String) constraint.second();
        // StringTokenizer on & on postdata
        StringTokenizer st = new StringTokenizer(postdata, "&");
        boolean found = false;
        while (st.hasMoreTokens())
        {
          String s = st.nextToken();
          if (s.startsWith(key + '='))
          {
            if (value.equals(s.substring(key.length()+1)))
            {
              found = true;
            } // End if
            break;
          } // End if
        } // End while
        if (!found)
        {
          allConstraintsSatisfied = false;
          break;
        } // End if
      } // End for

      // If we have a match, extract the relevant data and put in hashtable
      if (allConstraintsSatisfied)
      {
        // Created even when no data field is present, so a matching rule can return an empty
        // table.
        additionalData = new Hashtable();

        // for each data name
        for (int j=0; j<postdataRule.dataNames.length; j++)
        {
          String dataKey = postdataRule.dataNames[j];

          // Tokenize the postdata with &
          String dataValue = null;
          StringTokenizer st = new StringTokenizer(postdata, "&");
          while (st.hasMoreTokens())
          {
            String s = st.nextToken();
            // Find token containing key=
            if (s.startsWith(dataKey + '='))
            {
              // The value is everything after the first "=" up to the next "&"; for "id=7&x=1",
              // key "id" gives "7".
              dataValue = s.substring(dataKey.length()+1);
              break;
            } // End if
          } // End while

          if (dataValue != null)
          {
            additionalData.put(dataKey, dataValue);
            if (Logger.isDebugEnabled(loggerName))
              Logger.debug(loggerName, "AGENTVALID40007", "Putting value into hashtable: (" + dataKey + ", " + dataValue + ")");
          } // End if
        } // End for
        return additionalData;
      } // End
    } // End for - for each rule

    return additionalData;
  }

  /**
   * Copies each session state variable whose key starts with "dc_" into the context with the
   * prefix removed, so "dc_Customer_Code" becomes "Customer_Code". Then copies every entry of a
   * Hashtable data argument, using toString on keys and values.
   */
  @Override
  public void obtainDataContext(String sessionID, IDataContext context, ACLEntry aclEntry, DataPolicyEntry dpEntry, Object data)
          throws PTException
  {
    String keys[] = Agent.getInstance().getStateVariableKeys(sessionID);

    for (int i=0; ((keys != null) && (i<keys.length)); i++)
    {
      if (keys[i].startsWith("dc_"))
      {
        context.setValue(keys[i].substring(3), Agent.getInstance().getStateVariable(sessionID, keys[i]));
      }
    }

    // Set after the state variables, so a request entry with the same name is written last.
    if(data instanceof Hashtable){
      Hashtable ht = (Hashtable)data;
      Enumeration dataKeys = ht.keys();
      while(dataKeys.hasMoreElements()){
        Object key = dataKeys.nextElement();
        context.setValue(key.toString(), ht.get(key).toString());
      }
    }
  }

  /**
   * Builds "<policy>:Failure;Role=<role>(<reason>)" for the permission log.
   */
  private String logExecuteFailure(DataPolicyEntry dpEntry, String role, String reason)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(dpEntry.getPolicyName());
    sb.append(":Failure;Role=");
    sb.append(role);
    sb.append("(");
    sb.append(reason);
    sb.append(")");
    return sb.toString();
  } // END: logExecuteFailure

  /**
   * Same layout as logExecuteFailure, with "Success" and the abstain reason.
   */
  private String logExecuteSuccessNoData(DataPolicyEntry dpEntry, String role, String reason)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(dpEntry.getPolicyName());
    sb.append(":Success;Role=");
    sb.append(role);
    sb.append("(");
    sb.append(reason);
    sb.append(")");
    return sb.toString();
  } // End logExecuteSuccessNoData



  /**
   * Adds the UPD's protection key and the matched entity, giving
   * "<policy>:Success;Role=<role>,<key>(<entity>)}".
   */
  private String logExecuteSuccess(DataPolicyEntry dpEntry, String role, UserPolicyData upd, String updEntity)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(dpEntry.getPolicyName());
    sb.append(":Success;Role=");
    sb.append(role);
    sb.append(","+upd.getUsiProtectionKey()+"(");
    sb.append(updEntity);
    sb.append(")");
    sb.append("}");
    return sb.toString();
  } // END: logExecuteSuccess

  /**
   * Reads the user policy data stored in the session state for the specified
   * session, or null, if no data is available.
   * @param session the ID of the session
   *
   */
  private UserPolicyData[] readUserPolicyData(String session) throws PTException
  {
    // Read from the session state key "userpolicydata"; the cast expects an array of
    // UserPolicyData.
    return (UserPolicyData[]) Agent.getExtendedInstance().getStateObject(session, "userpolicydata");
  } // END: readUserPolicyData

  /**
   * Keeps only entries whose protection key equals the given key; returns null when the session
   * holds no data, otherwise an array that may be empty.
   */
  private UserPolicyData[] readUserPolicyData(String session, String protectionKey) throws PTException
  {
    UserPolicyData [] upd=readUserPolicyData(session);
    if (upd==null) return null;
    Vector v=new Vector();
    for (int i=0;i<upd.length;i++)
    {
      if (upd[i].getUsiProtectionKey().equals(protectionKey))
      	v.addElement(upd[i]);
    }
    upd=new UserPolicyData[v.size()];
    v.copyInto(upd);
    return upd;
  } // END: readUserPolicyData

  /**
   * Loads the agent configuration and registers as a listener, so the rules and the log follow
   * later configuration changes; a ConfigurationException leaves the field defaults, with no log
   * and no rules.
   */
  public OcwDataAuth()
  {
    super();
    try {
      configUpdated(Agent.getInstance().getConfiguration());
    }
    catch (ConfigurationException ex) {
      Logger.error(loggerName , "AGENTVALID10002", "Configuration error","Error getting configuration");
      // Just leave the old configuration in place
    }
    Agent.getInstance().addConfigListener(this);
  }

  /**
   * Create an instance of the dataAuthorization implementation with the specified properties to support
   * custom parameters
   * @param props key/value custom configuration values.
   */
  public OcwDataAuth(Properties props)
  {
    super();
    // This instance does not register as a config listener, so it keeps these properties until
    // configUpdated is called directly.
    configUpdated(props);
  }

  /**
   * Rebuilds all derived state from props: the permission log, the global POSTDATA rules, the
   * per-server cache and, last, the stored configuration. The keys read are "permissionLogClass",
   * "postdatarules", "postdatarule.<name>.constraints" and "postdatarule.<name>.data".
   */
  @Override
  public void configUpdated(Properties props)
  {
    String permissionLogClass = props.getProperty("permissionLogClass");
    if (permissionLogClass != null) permissionLogClass = permissionLogClass.trim();
    if ((permissionLogClass != null) && (permissionLogClass.length() != 0))
    {
      // The log instance is replaced only when the class name changes, so a repeated update keeps
      // the same instance.
      if ((permissionLog == null) || !permissionLog.getClass().getName().equals(permissionLogClass))
      {
        if (Logger.isDebugEnabled(loggerName))
          Logger.debug(loggerName , "AGENTVALID40006", "Using PermissionLog: " + permissionLogClass);
        try
        {
          // The class must provide a public static no-argument getInstance that returns an
          // IPermissionLog; any failure is logged and rethrown as a RuntimeException.
          Method m = Class.forName(permissionLogClass).getMethod("getInstance", new Class [] {});
          permissionLog = (IPermissionLog) m.invoke(null, new Object [] {});
        }
        catch (Throwable e)
        {
          Logger.error(loggerName , "AGENTVALID10001", "Configuration error or classpath problem" ,"Unable to load revisionlog class", e);
          throw new RuntimeException("Unable to load permissionlog class: " + e.toString());
        }
      }
    } // End if
    else
    {
      // An empty or missing class name turns logging off.
      permissionLog = null;
    } // End else

    // Cleared first so that an update without usable rules leaves no stale global rules.
    postdataRules = null;
    String additionalDataList = props.getProperty("postdatarules");

    if (additionalDataList != null)
    {
      additionalDataList = additionalDataList.trim();
      if (!additionalDataList.equals(""))
      {
        Vector v = new Vector();

        StringTokenizer st = new StringTokenizer(additionalDataList, ",;");
        while (st.hasMoreTokens())
        {
          String s = st.nextToken().trim();

          // Example: postdatarules=r1 with postdatarule.r1.constraints=action=save and
          // postdatarule.r1.data=id,type extracts id and type when POSTDATA has action=save.
          String constraints = props.getProperty("postdatarule."+s+".constraints", "");
          constraints = constraints.trim();
          if ((constraints == null) || ("".equals(constraints))) continue;
          String dataNames = props.getProperty("postdatarule."+s+".data", "");
          dataNames = dataNames.trim();
          if ((dataNames == null) || ("".equals(dataNames))) continue;
          POSTDATARule rule = new POSTDATARule();

          {
            Vector vConstraints = new Vector();
            StringTokenizer stConstraints = new StringTokenizer(constraints, ",;");
            while (stConstraints.hasMoreTokens())
            {
              String constraint = stConstraints.nextToken().trim();
              if ("".equals(constraint)) continue;
              // Only positions above zero count, so "=x" is dropped, while "a=b=c" gives name "a"
              // and value "b=c".
              int equalsPos = constraint.indexOf('=');
              if (equalsPos > 0)
              {
                String name = constraint.substring(0, equalsPos);
                String value = constraint.substring(equalsPos+1);
                vConstraints.add(new Pair(name, value));
              } // End if
            } // End while
            // This continue leaves the block and moves to the next rule name, so a rule without a
            // usable constraint, or without data names, is never added.
            if (vConstraints.size()==0) continue;
            rule.constraints = new Pair[vConstraints.size()];
            vConstraints.copyInto(rule.constraints);
          } // End

          {
            Vector vDataNames = new Vector();
            StringTokenizer stDataNames = new StringTokenizer(dataNames, ",;");
            while (stDataNames.hasMoreTokens())
            {
              String dataName = stDataNames.nextToken().trim();
              if ("".equals(dataName)) continue;
              vDataNames.add(dataName);
            } // End while
            if (vDataNames.size()==0) continue;
            rule.dataNames = new String[vDataNames.size()];
            vDataNames.copyInto(rule.dataNames);
          } // End

          v.add(rule);
        } // End while

        if (v.size() > 0)
        {
          postdataRules = new POSTDATARule[v.size()];
          v.copyInto(postdataRules);
        } // End if
      }
    } // End if

    // Per-server rules are re-parsed lazily from the new configuration.
    ruleMap = new Hashtable();

    configuration = props;
  }

  /**
   * Named updates change nothing; only the single-argument overload rebuilds state.
   */
  @Override
  public void configUpdated(String name, Properties properties)
  {
  }
}
