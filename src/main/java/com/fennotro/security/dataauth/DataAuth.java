package com.fennotro.security.dataauth;

import com.fennotro.security.UserPolicyData;
import com.fennotro.security.log.IPermissionLog;

import dk.melnovex.log.Logger;
import dk.melnovex.security.authorization.client.ACLEntry;
import dk.melnovex.security.authorization.client.AuthorizationDataProviderEntry;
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
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Implements IDataAuthorization with Context Key Names.
 */
public class DataAuth implements IConfigListener, IDataAuthorization {

	/**
	 * Separates the context keys in a protection key, the per-key parts of the usi protected
	 * entities string, and the keys and values in success log entries. StringTokenizer skips empty
	 * tokens, so "a::b" yields only two tokens.
	 */
	protected static final String KEYS_SEPARATOR = ":";

	protected static final String LOGGER_NAME = "AGENTVALID";

	protected static final String POLICY_CHECK = "Policy-Check";

	protected static final char ROLE_SEPARATOR = ':';

	/**
	 * Separates several values held in one context value or in one granting value, e.g. "1;2".
	 */
	protected static final String VALUES_SEPARATOR = ";";

	protected IPermissionLog permissionLog = null;

	private volatile Properties currentProperties;

	/**
	 * A configuration error here is only logged. The listener is still registered, so
	 * currentProperties stays null until the Agent delivers a configuration.
	 */
	public DataAuth() {
		try {
			configUpdated(Agent.getInstance().getConfiguration());
		} catch (ConfigurationException e) {
			Logger.error(LOGGER_NAME, "AGENTVALID10002", "Configuration error", "Error getting configuration");
		}
		Agent.getInstance().addConfigListener(this);
	}

	/**
	 * Receives a notification from the Agent each time the configuration
	 * changes.
	 * 
	 * @param props
	 *            new configuration properties.
	 */
	public void configUpdated(Properties props) {
		String permissionLogClass = props.getProperty("permissionLogClass");
		if (permissionLogClass != null) {
			permissionLogClass = permissionLogClass.trim();
		}
		// A missing or blank class name turns permission logging off.
		if (permissionLogClass == null || permissionLogClass.length() == 0) {
			permissionLog = null;
		} else if (permissionLog == null || !permissionLog.getClass().getName().equals(permissionLogClass)) {
			if (Logger.isDebugEnabled(LOGGER_NAME)) {
				Logger.debug(LOGGER_NAME, "AGENTVALID40006", "Using PermissionLog: " + permissionLogClass);
			}
			try {
				// The class must have a public static no-argument getInstance whose result is an
				// IPermissionLog.
				Method m = Class.forName(permissionLogClass).getMethod("getInstance");
				permissionLog = (IPermissionLog) m.invoke(null);
			} catch (Throwable e) {
				Logger.error(LOGGER_NAME, "AGENTVALID10001", "Configuration error or classpath problem", "Unable to load revisionlog class", e);
				// Throwing here skips the assignment below, so the previous properties stay in
				// effect.
				throw new RuntimeException("Unable to load permissionlog class: " + e.toString());
			}
		}
		currentProperties = props;
	}

	/**
	 * Each ADP has his own configuration. This method has no meaning in this
	 * class.
	 * 
	 * @param key
	 *            provider name.
	 * @param value
	 *            attribute.
	 */
	public void configUpdated(String key, Properties value) {
	}

	/**
	 * Returns true if one of the groups of protectedEntities grant access to
	 * the username.
	 * 
	 * @param contextKeys
	 *            the keys of the context values for which you want to compare
	 *            against the usiProtectedEntities.
	 * @param contextValues
	 *            the String Context Values.
	 * @param upd
	 *            the upd to check access against.
	 * @param sessionID
	 *            Session ID.
	 * @param logEntry
	 *            logEntry for the permission log.
	 * 
	 * @return true if the username has access to the protectedEntities.
	 */
	private boolean contextMatchesUPD(ArrayList contextKeys, HashMap contextValues, UserPolicyData upd, String sessionID, String logEntry) {
		// Access is granted if any one group matches, and within a group every context key must
		// match.
		ArrayList protectedEntitiesGroups = groupProtectedEntities(contextKeys, upd.getUsiProtectedEntities());
		for (int i = 0; i < protectedEntitiesGroups.size(); i++) {
			HashMap protectedEntitiesValues = (HashMap) protectedEntitiesGroups.get(i);
			if (doesAllValuesGrantAccess(contextKeys, contextValues, protectedEntitiesValues, sessionID,
					logEntry))
				return true;
		}
		return false;
	}

	/**
	 * Runs through every context key and returns true if access is granted
	 * for the values of all of them.
	 * 
	 * @param contextKeys
	 *            keys for the context values.
	 * @param contextValues
	 *            map containing the context values.
	 * @param protectedEntitiesValues
	 *            map containing context values which are protected.
	 * @param sessionID
	 *            Session ID.
	 * @param logEntry
	 *            logEntry for the permission log.
	 * 
	 * @return true if neither of the contextValues has access denied.
	 */
	private boolean doesAllValuesGrantAccess(ArrayList contextKeys, HashMap contextValues, HashMap protectedEntitiesValues,
			String sessionID, String logEntry) {
		for (int j = 0; j < contextKeys.size(); j++) {
			String contextKey = (String) contextKeys.get(j);
			String contextValue = (String) contextValues.get(contextKey);

			String accessGrantingValues = (String) protectedEntitiesValues.get(contextKey);

			// Stops at the first key that fails. Each key that passes has already written the
			// success entry, so a group that fails on a later key can leave success entries for
			// earlier keys.
			if (!doesAllContextValuesGrantAccess(contextValue, accessGrantingValues, sessionID, logEntry))
				return false;
		}
		return true;
	}

	/**
	 * Run through every value of a DC-variable and checks whether the
	 * AccessGrantingValues grants access.
	 * 
	 * @param contextValues
	 *            string containing the context values.
	 * @param accessGrantingValues
	 *            string containing context values which are protected.
	 * @param sessionID
	 *            Session ID.
	 * @param logEntry
	 *            logEntry for the permission log.
	 * 
	 * @return true if every contextValue is found in the accessGrantingValues
	 *         or if wildcard access has been granted.
	 */
	protected boolean doesAllContextValuesGrantAccess(String contextValues, String accessGrantingValues,
			String sessionID, String logEntry) {

		// Every ';'-separated context value must be granted. One unmatched value denies the whole
		// key.
		StringTokenizer contextValueTokenizer = new StringTokenizer(contextValues, VALUES_SEPARATOR);

		while (contextValueTokenizer.hasMoreTokens()) { // find access for all
														// dc values

			String contextValue = contextValueTokenizer.nextToken();

			// if one of the dc values don't have access grant, then there should
			// not be access granted
			if (!doesValueGrantAccess(contextValue, accessGrantingValues, sessionID, logEntry))
				return false;

		}

		// Written once for each key whose values all match, before later keys of the group are
		// checked.
		IPermissionLog log = permissionLog;
		if (log != null && log.hasPermissionLogEntry(sessionID))
			log.addPermissionLogEntryInfo(sessionID, POLICY_CHECK, logEntry);
		return true;

	}

	/**
	 * Tries to find the contextValue in the accessGrantingValues or if the
	 * accessGranting has content equal to "*", then it grants the access to
	 * user.
	 * 
	 * @param contextValue
	 *            string which should be checked against the accessGrantingValue.
	 * @param accessGrantingValues
	 *            string containing context values which are protected.
	 * @param sessionID
	 *            Session ID.
	 * @param logEntry
	 *            logEntry for the permission log.
	 * 
	 * @return true if the contextValue equals the accessGrantingValue.
	 */
	protected boolean doesValueGrantAccess(String contextValue, String accessGrantingValues, String sessionID, String logEntry) {

		StringTokenizer accessGrantingValuesTokenizer = new StringTokenizer(accessGrantingValues, VALUES_SEPARATOR);
		while (accessGrantingValuesTokenizer.hasMoreTokens()) {

			String accessGrantingValue = accessGrantingValuesTokenizer.nextToken();

			// if one of the dc values have access grant, then there should be
			// access granted
			if (accessGrantingValue.equals("*") || accessGrantingValue.equals(contextValue)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the list of protected entities and splits it into groups. The
	 * groups are saved in an Map where contextKeys are key and the correct
	 * protectedEntities are values.
	 * 
	 * @param contextKeys
	 *            the keys of the context values that should create the groups.
	 * @param protectedEntities
	 *            the usi protected entities.
	 * 
	 * @return ArrayList of groups.
	 */
	private ArrayList groupProtectedEntities(ArrayList contextKeys, String protectedEntities) {
		ArrayList protectedEntitiesList = new ArrayList();

		// With one key the whole string forms a single group and is not split on ':', so a value
		// containing ':' stays intact.
		if (contextKeys.size() == 1) {
			HashMap groupValues = new HashMap();
			groupValues.put(contextKeys.get(0), protectedEntities);

			protectedEntitiesList.add(groupValues);

			return protectedEntitiesList;
		}

		StringTokenizer protectedEntitiesTokenizer = new StringTokenizer(protectedEntities, KEYS_SEPARATOR);
		// Tokens are assigned to keys in order, group by group. With keys [a, b], "1:2:3:4:5"
		// gives {a=1,b=2} and {a=3,b=4}, and integer division drops the trailing "5". Because
		// empty tokens are skipped, "1::2" forms one group {a=1,b=2}.
		int groupsCount = protectedEntitiesTokenizer.countTokens() / contextKeys.size();
		for (int i = 0; i < groupsCount; i++) {
			// creates a group of contextkeys matching the values
			HashMap groupValues = new HashMap();

			for (int j = 0; j < contextKeys.size(); j++) {
				String contextKey = (String) contextKeys.get(j);
				groupValues.put(contextKey, protectedEntitiesTokenizer.nextToken());
			}
			protectedEntitiesList.add(groupValues);
		}
		return protectedEntitiesList;
	}

	/**
	 * Create a log entry from which authorization failure.
	 * 
	 * @param dpEntry
	 *            the data policy entry
	 * @param role
	 *            the role name
	 * @param reason
	 *            the error log entry.
	 * 
	 * @return string representation of the log entry.
	 */
	protected String createFailureLogEntry(DataPolicyEntry dpEntry, String role, String reason) {

		StringBuffer sb = new StringBuffer();
		// Format: "<policy>:Failure;Role=<role>(<reason>)".
		sb.append(dpEntry.getPolicyName()).append(":Failure;");

		sb.append("Role=").append(role).append("(").append(reason).append(")");

		return sb.toString();
	}

	/**
	 * Creates a log entry from which authorization success.
	 * 
	 * @param dpEntry
	 *            the data policy entry
	 * @param role
	 *            the role name.
	 * @param contextKeys
	 *            the list of DC keys.
	 * @param contextValues
	 *            the context values.
	 * 
	 * @return string representation of the log entry.
	 */
	protected String createSuccessLogEntry(DataPolicyEntry dpEntry, String role, ArrayList contextKeys, HashMap contextValues) {
		// For policy "P", role "r", keys [customer, account] and values customer="1;2",
		// account="9", the result is "P:Success;Role=r,Data={DC(customer:account)=1;2:9}".
		StringBuffer sb = new StringBuffer();

		sb.append(dpEntry.getPolicyName()).append(":Success;");

		sb.append("Role=").append(role).append(",");

		sb.append("Data={DC(");

		for (int i = 0; i < contextKeys.size(); i++) {
			if (i > 0)
				sb.append(KEYS_SEPARATOR);

			sb.append(contextKeys.get(i));
		}

		sb.append(")=");

		for (int i = 0; i < contextKeys.size(); i++) {
			if (i > 0)
				sb.append(KEYS_SEPARATOR);

			sb.append(contextValues.get(contextKeys.get(i)));
		}

		sb.append("}");

		return sb.toString();
	}

	/**
	 * Creates a log entry from which authorization success and no data is
	 * availble.
	 * 
	 * @param dpEntry
	 *            the data policy entry
	 * @param role
	 *            the role name.
	 * @param reason
	 *            reason for the log message.
	 * 
	 * @return string representation of the log entry.
	 */
	protected String createSuccessNoDataLogEntry(DataPolicyEntry dpEntry, String role, String reason) {
		StringBuffer sb = new StringBuffer();
		sb.append(dpEntry.getPolicyName()).append(":Success;");
		sb.append("Role=").append(role).append("(").append(reason).append(")");
		return sb.toString();
	}

	/**
	 * Returns the applicationname from configuration or an empty string.
	 * 
	 * @return applicationname.
	 */
	private String getApplicationName() {
		try {
			// Read from the Agent's configuration on every call, not from currentProperties. A
			// configuration error yields "", which gives no application names, so only the
			// role-less fallback can match.
			return Agent.getInstance().getConfiguration().getProperty("applicationName", "");
		} catch (ConfigurationException e) {
			return "";
		}
	}

	/**
	 * Returns the key to the usi data associated with the datacontext.
	 * 
	 * @param dpEntry
	 *            data policy entry.
	 * 
	 * @return key to the datacontext.
	 */
	protected String getProtectionKey(DataPolicyEntry dpEntry) {
		return dpEntry.getFilename();
	}

	/**
	 * Match the group and application name with each upds rolename. If no
	 * matching role is found, an upd without role name is chosen.
	 * 
	 * @param group
	 *            Group name.
	 * @param upds
	 *            a list of <code>UserPolicyData</code> to search among.
	 * 
	 * @return the matching <code>UserPolicyData</code>, or null if none is
	 *         found.
	 */
	private UserPolicyData getUserPolicyData(String group, UserPolicyData[] upds) {
		// Application names are ';'-separated and tried in order. The first name with a matching
		// UPD wins, and within a name the first UPD in array order wins.
		StringTokenizer applicationNameTokens = new StringTokenizer(getApplicationName(), ";");

		while (applicationNameTokens.hasMoreTokens()) {
			String appname = applicationNameTokens.nextToken();

			// calc appname:group
			StringBuffer roleName = new StringBuffer();
			// A group that already contains ':' is used unchanged. With names "A;B" and group
			// "clerk", the lookup tries "A:clerk" and then "B:clerk".
			if (group.indexOf(ROLE_SEPARATOR) == -1) {
				roleName.append(appname).append(ROLE_SEPARATOR);
			}
			roleName.append(group);

			if (Logger.isDebugEnabled(LOGGER_NAME)) {
				Logger.debug(LOGGER_NAME, "AGENTVALID40001", "Looking for UPD matching the appname:group: " + roleName);
			}

			// loop each usi role and compare login group and application name
			for (int i = 0; i < upds.length; i++) {
				if (roleName.toString().equals(upds[i].getUsiRoleName())) {
					if (Logger.isDebugEnabled(LOGGER_NAME)) {
						Logger.debug(LOGGER_NAME, "AGENTVALID40002", "UPD at index " + i + " matches the wanted appname:group: " + roleName);
					}
					return upds[i];
				}
			} // end loop each upd
		} // end application names

		// no UPI found with group and applicationname, find any with no role
		// name
		for (int i = 0; i < upds.length; i++) {

			if (upds[i].getUsiRoleName() == null || upds[i].getUsiRoleName().length() == 0) {
				if (Logger.isDebugEnabled(LOGGER_NAME)) {
					Logger.debug(LOGGER_NAME, "AGENTVALID40003", "No UPD which matches the group found. Choosing an UPD with no role attachment.");
				}
				return upds[i];
			}

		}

		// No UPD at all for the given group and applicationname was found.
		return null;
	}

	/**
	 * Checks whether an usi exists for the datacontexts and whether it matches
	 * any at the values in the usi protected entities.
	 * 
	 * @see dk.melnovex.security.authorization.client.IDataAuthorization
	 */
	public int isAccessAllowed(String sessionID, IDataContext context, ACLEntry aclEntry, DataPolicyEntry dpEntry,
			PermissionEntry pe, String group, Object data) throws PTException, OperationNotSupportedException {

		// Returns 2 when there is no protection key, 1 when a UPD group matches the context, and 0
		// for every other outcome.
		String protectionKey = getProtectionKey(dpEntry);
		if (protectionKey == null || protectionKey.trim().length() == 0) {
			if (permissionLogHasSession(sessionID)) {
				String logEntry = createSuccessNoDataLogEntry(dpEntry, group, "No PolicyKey");
				permissionLog.addPermissionLogEntryInfo(sessionID, POLICY_CHECK, logEntry);
			}

			return IDataAuthorization.RESULT_ABSTAIN;
		}

		// The trimmed key is split on ':', but single keys are not trimmed. "customer:account"
		// gives the keys [customer, account].
		StringTokenizer contextKeyTokenizer = new StringTokenizer(protectionKey.trim(), KEYS_SEPARATOR);

		ArrayList contextKeys = new ArrayList();
		HashMap contextValues = new HashMap();

		// get the context values for keys in the protection key
		while (contextKeyTokenizer.hasMoreTokens()) {
			String contextKey = contextKeyTokenizer.nextToken();
			contextKeys.add(contextKey);

			String contextValue = context.getValue(contextKey);
			// A missing or empty value for any key denies access before any UPD is read.
			if (contextValue == null || contextValue.length() == 0) {
				if (permissionLogHasSession(sessionID)) {
					String logEntry = createFailureLogEntry(dpEntry, group, "No DC Value for PolicyKey");

					permissionLog.addPermissionLogEntryInfo(sessionID, POLICY_CHECK, logEntry);
				}

				return IDataAuthorization.RESULT_DENIED;
			}

			contextValues.put(contextKey, contextValue);
		}

		// read UPD's from the session
		UserPolicyData[] upds = readUserPolicyData(sessionID, protectionKey);
		// Null means the session holds no UPDs. An empty filtered array goes on to
		// getUserPolicyData and is reported as "No UPD for PolicyKey+Role".
		if (upds != null) {

			String logEntry;
			UserPolicyData upd = getUserPolicyData(group, upds);
			if (upd == null) {

				if (Logger.isDebugEnabled(LOGGER_NAME)) {
					Logger.debug(LOGGER_NAME, "AGENTVALID40004", "No valid UPD found. Denying access.");
				}

				if (permissionLogHasSession(sessionID)) {
					logEntry = createFailureLogEntry(dpEntry, group, "No UPD for PolicyKey+Role");
					permissionLog.addPermissionLogEntryInfo(sessionID, POLICY_CHECK, logEntry);
				}

				return IDataAuthorization.RESULT_DENIED;
			}

			// Built before matching so that doesAllContextValuesGrantAccess can write it for each
			// matching key.
			logEntry = createSuccessLogEntry(dpEntry, group, contextKeys, contextValues);

			if (contextMatchesUPD(contextKeys, contextValues, upd, sessionID, logEntry)) {
				return IDataAuthorization.RESULT_GRANTED;

			}
			if (permissionLogHasSession(sessionID)) {
				logEntry = createFailureLogEntry(dpEntry, group, "Unmatched Value for PolicyKey");
				permissionLog.addPermissionLogEntryInfo(sessionID, POLICY_CHECK, logEntry);
			}

			return IDataAuthorization.RESULT_DENIED;
		} else {
			if (permissionLogHasSession(sessionID)) {
				String logEntry = createFailureLogEntry(dpEntry, group, "No UPD for PolicyKey");

				permissionLog.addPermissionLogEntryInfo(sessionID, POLICY_CHECK, logEntry);
			}

			return IDataAuthorization.RESULT_DENIED;
		}

	}

	/**
	 * @see dk.melnovex.security.authorization.client.IDataAuthorization#obtainDataContext(java.lang.String,
	 *      dk.melnovex.security.authorization.client.IDataContext,
	 *      dk.melnovex.security.authorization.client.ACLEntry,
	 *      dk.melnovex.security.authorization.client.DataPolicyEntry,
	 *      java.lang.Object)
	 */
	public void obtainDataContext(String sessionID, IDataContext context, ACLEntry aclEntry, DataPolicyEntry dpEntry, Object data)
			throws PTException {

		// Only keys named in the protection key are copied into the context, whichever source
		// applies.
		List contextKeys = getContextKeys(getProtectionKey(dpEntry));

		AuthorizationDataProviderEntry adpProviderReference = dpEntry.getAdpReference();
		if (adpProviderReference == null) {
			Logger.debug(LOGGER_NAME, "AGENTVALID40008", "No Data Policy ADP Provider Reference");
		}

		// Sources in order of priority: Dictionary data, then the ADP provider, then the session's
		// state variables.
		if (data instanceof Dictionary) {
			Dictionary ht = (Dictionary) data;
			for (Enumeration keys = ht.keys(); keys.hasMoreElements();) {
				Object key = keys.nextElement();
				if (contextKeys.contains(key.toString())) {
					// Values are stored through toString, so non-string values are converted.
					context.setValue(key.toString(), ht.get(key).toString());
				}

			}

		} else if (adpProviderReference != null) {
			// get apd provider type
			String adpProviderType = adpProviderReference.getType();

			// get adp provider
			Logger.debug(LOGGER_NAME, "AGENTVALID40007", "Data Policy ADP Provider Reference Type is: " + adpProviderType);
			// Uses the properties from the last configUpdated call, which are null if no
			// configuration was ever read.
			AdpProvider adpProvider = AdpProviderFactory.getAdpProvider(adpProviderType, currentProperties);

			// generate context values
			long t1 = System.currentTimeMillis();
			adpProvider.callAdp(context, adpProviderReference, data);
			// The elapsed time is recorded only if callAdp returns normally.
			Agent.getInstance().getStatistics().getTimer("Agent.callAdp").add(System.currentTimeMillis() - t1);
		} else {
			// get DC attributes from the session
			String[] keys = Agent.getInstance().getStateVariableKeys(sessionID);
			for (int i = 0; keys != null && i < keys.length; i++) {
				// Session variables named "dc_<key>" hold context values, and the prefix is
				// stripped, so "dc_customer" becomes "customer".
				if (keys[i].startsWith("dc_")) {
					String key = keys[i].substring(3);
					if (contextKeys.contains(key)) {
						context.setValue(key, Agent.getInstance().getStateVariable(sessionID, keys[i]));
					}
				}
			}
		}
	}

	/**
	 * Returns a list of context keys.
	 * 
	 * @param protectionKey
	 *            key of where to find the context values.
	 * 
	 * @return list of context keys.
	 */
	protected ArrayList getContextKeys(String protectionKey) {
		StringTokenizer contextKeyTokenizer = new StringTokenizer(protectionKey == null ? "" : protectionKey.trim(), KEYS_SEPARATOR);

		ArrayList contextKeys = new ArrayList();

		while (contextKeyTokenizer.hasMoreTokens()) {
			contextKeys.add(contextKeyTokenizer.nextToken());
		}
		return contextKeys;
	}

	/**
	 * Returns true whether there is a permission log available and whether the
	 * session has a permission log entry.
	 * 
	 * @param sessionID
	 *            session id.
	 * 
	 * @return true whether there is a permission log available and whether the
	 *         session has a permission log entry.
	 */
	protected boolean permissionLogHasSession(String sessionID) {
		// Entries are written only when a log is configured and the session already has an entry.
		// This class never creates one.
		return permissionLog != null && permissionLog.hasPermissionLogEntry(sessionID);
	}

	/**
	 * Get the user policy data details for this session.
	 * 
	 * @param session
	 *            Session ID.
	 * @return an array of user policy data or null.
	 */
	private UserPolicyData[] readUserPolicyData(String session) throws PTException {

		return (UserPolicyData[]) Agent.getExtendedInstance().getStateObject(session, "userpolicydata");

	}

	/**
	 * Gets the upd from the session and saves the upds with the usi protection
	 * key equal to protection key in a new list.
	 * 
	 * @param session
	 *            session id.
	 * @param protectionKey
	 *            value of the protection key.
	 * 
	 * @return array of user policy data.
	 */
	private UserPolicyData[] readUserPolicyData(String session, String protectionKey) throws PTException {
		UserPolicyData[] upd = readUserPolicyData(session);
		if (upd == null)
			return null;

		List list = new ArrayList();

		for (int i = 0; i < upd.length; i++)
			if (upd[i].getUsiProtectionKey().equals(protectionKey))
				list.add(upd[i]);

		// The result may be an empty array, which isAccessAllowed treats differently from null.
		return (UserPolicyData[]) list.toArray(new UserPolicyData[list.size()]);
	}
}
