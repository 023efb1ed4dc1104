/*
 * Decides whether a user may use a named ACL, a URL or a piece of data, taking ACL definitions,
 * protected URLs and protected data instances from the Agent singleton and running policies
 * through PolicyExecuter. checkPermission resolves an optional application prefix and finds the
 * ACL's "execute" permission. It then tests each member against the user id or isMemberOfGroup,
 * runs the ACL's data policies and, when the configuration flag is on, the protected-data check on
 * the collected contexts. isURLAllowed keeps a sorted, time-limited cache of protected URLs and
 * matches exact names before trailing-'*' prefixes. Outcomes go into a bounded in-memory history
 * that backs the status pages, and setConfiguration supplies the default application name, the
 * history switch and the optional permission log.
 */
package com.fennotro.security.providers;

import com.fennotro.security.log.IPermissionLog;

import dk.melnovex.log.Logger;
import dk.melnovex.managed.service.gui.ListValues;
import dk.melnovex.security.authorization.client.ACLEntry;
import dk.melnovex.security.authorization.client.DataPolicyEntry;
import dk.melnovex.security.authorization.client.PermissionEntry;
import dk.melnovex.security.authorization.client.PolicyExecuter;
import dk.melnovex.security.authorization.client.ProtectedDataInstance;
import dk.melnovex.security.authorization.client.SimpleDataContextImpl;
import dk.melnovex.security.authorization.client.URLEntry;
import dk.melnovex.security.passticket.AclNotFoundException;
import dk.melnovex.security.passticket.Agent;
import dk.melnovex.security.passticket.IExtendedAgentValidator;
import dk.melnovex.security.passticket.IStatusTextProvider;
import dk.melnovex.security.passticket.PTException;
import dk.melnovex.security.passticket.User;
import dk.melnovex.security.utils.RFC822Date;
import dk.melnovex.security.utils.TopX;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import net.jalrevan.security.framework.configuration.BooleanConfigurationParameter;
import net.jalrevan.security.framework.configuration.ConfigurationParameterBuilder;
import net.jalrevan.security.framework.configuration.StringConfigurationParameter;

public class MaerskValidator implements IExtendedAgentValidator
{
	private static final String loggerName = "AGENTVALID"; 
	/**
	 * When false, addToAclHistory records nothing; setConfiguration sets it again from the
	 * useAclHistory property.
	 */
	private boolean useAclHistory = true;
	/**
	 * Milliseconds at the last URL fetch; the initial 0 forces a fetch on the first isURLAllowed
	 * call.
	 */
	long timeOfUrlRetrieval;
	/**
	 * Protected URLs of protectedUrlsApplicationID, sorted by name after each fetch; null means
	 * the application has none, so every URL is allowed.
	 */
	private URLEntry [] protectedUrls;
	private String protectedUrlsApplicationID;
	/**
	 * Optional sink for per-session check details; null turns off every permission-log write in
	 * this class.
	 */
	private IPermissionLog permissionLog = null;

	/**
	 * The time that can pass between updates of the protected URLs.
	 */
	private static int URL_REFRESH_TIMER = 5*60*1000;   // 5 minutes cache time.
	private String applicationName = null;


	/**
	 * Oldest-first list of check outcomes, trimmed to 2000 entries by addToAclHistory; every read
	 * and write locks on the Vector itself, and the capacity of 2001 holds the extra entry before
	 * the oldest is removed.
	 */
	private Vector aclHistory = new Vector (2001);
	/**
	 * One history record; time is stamped at construction, so it is the moment the outcome was
	 * recorded.
	 */
	private static class AclHistoryEntry 
	{
		private long time = System.currentTimeMillis();
		private String acl, user, result;
		
		AclHistoryEntry (String acl, String user, String result) 
		{
			this.acl = acl;
			this.user = user;
			this.result = result;
		}
	}
	
	/**
	 * Set by the first getStatusText call so later calls skip registering the two status providers
	 * again.
	 */
	private volatile boolean hasSetStatusTextProvider = false;
	
	/**
	 * To enable data-centric security or not.
	 */
	private static final BooleanConfigurationParameter CHECK_PERMISSION_FOR_DATA_ENABLED = ConfigurationParameterBuilder.getBooleanConfigurationParameter(
	        "check.permission.data.enabled", Boolean.FALSE);
	/**
	 * For data-centric security, which protection key to use. Use * for any protection key.
	 */
	private static final StringConfigurationParameter PROTECTION_KEY_IN_PDI = ConfigurationParameterBuilder.getStringConfigurationParameter(
	        "protection.key.pdi", "Customer_Code");
	
	/**
	 * Checks permission by a user for a function.
	 * @param user An instance of User
	 * @param aclName The name of the function to check permission to.
	 * @param sessionID the session id.
	 */
	public boolean checkPermission(User user, String aclName, String sessionID) throws PTException {
		return checkPermission(user, aclName, sessionID, null);
	}

	/**
	 * This is like check permission, but the parameter 'data' is passed as context to
	 * the data dependent policies of the ACL.
	 * 
	 * @param user An instance of User
	 * @param aclName The name of the function to check permission to.
	 * @param sessionID the session id.
	 * @param data A Hashtable to work on the data context.
	 */
	public boolean checkPermission (User user, String aclName, String sessionID, Object data) throws PTException
	{
	    // Elapsed time is reported in the finally block, so grants, denials and thrown exceptions
	    // are all measured.
	    long startTime = System.currentTimeMillis();
	    try {
		    String permission = "execute";
	
		   	String appName = applicationName;
			// A name such as "shop:orders" is split into application "shop" and ACL "orders";
			// later colons stay in the ACL name, and without a colon the configured
			// applicationName, possibly null, is used.
			int separatorIndex = aclName.indexOf(':');
			if (separatorIndex >= 0) 
			{
				appName = aclName.substring(0, separatorIndex);
				aclName = aclName.substring(separatorIndex+1);
			}
						
			ACLEntry acl = Agent.getInstance().getACL(aclName, appName);
			// A missing ACL is recorded in the history and raised as AclNotFoundException rather
			// than returned as a denial.
			if (acl == null) 
			{
				if (Logger.isDebugEnabled(loggerName))
					Logger.debug(loggerName, "AGENTVALID40005", "ACL " + aclName + " not found");
				addToAclHistory (aclName, user.userid, "not found");
	
				StringBuffer sb = new StringBuffer (aclName.length() + 16);
				sb.append("ACL ").append(aclName).append(" not found");
				throw new AclNotFoundException (sb.toString());
			}
			if (permissionLog != null) 
			{
				// Details are written only for sessions that already have a log entry: a Hashtable
				// argument is logged key by key, otherwise session variables prefixed "dc_" are
				// logged with the prefix removed, so dc_country becomes "DataContext - country".
				if (permissionLog.hasPermissionLogEntry(sessionID)) 
				{
					permissionLog.addPermissionLogEntryInfo (sessionID, "Checked-ACL", aclName);
					if (data != null && data instanceof Hashtable) 
					{
						Hashtable h = (Hashtable)data;
						for (Enumeration e = h.keys(); e.hasMoreElements();) 
						{
							String key = e.nextElement().toString();
							permissionLog.addPermissionLogEntryInfo (sessionID, "DataContext - "+key, h.get(key).toString());
						}
					}
					else 
					{
						String [] keys = Agent.getInstance().getStateVariableKeys(sessionID);
						for (int i=0; keys !=null && i<keys.length; i++) 
						{
							if (keys[i].startsWith("dc_")) {
								permissionLog.addPermissionLogEntryInfo (sessionID, "DataContext - "+keys[i].substring(3), 
										Agent.getInstance().getStateVariable(sessionID, keys[i]));
							}
						}
					}
				}
			}
			
			// Only the first permission entry with the requested name is evaluated
			PermissionEntry pe = null;
			for (Enumeration e = acl.getPermissions().elements(); pe == null && e.hasMoreElements();) 
			{
				PermissionEntry candidate = (PermissionEntry)e.nextElement();
				if (candidate.getName().equals(permission)) 
					pe = candidate;
			}
			// No such permission defined - granted by default
			if (pe == null) 
			{
				addToAclHistory(aclName, user.userid, "granted(default)");
				return true;
			}
			
		    // Created once and passed to executeDataPolicies for every matching member, so the PDI
		    // check of a later member also sees whatever earlier policy runs added.
		    List<SimpleDataContextImpl> collectedDataContexts = new ArrayList<SimpleDataContextImpl>();
			String [] members = pe.getMembers();
			// Members are tried in order; the first that matches the user and passes the checks
			// grants access, and a member failing a check lets the loop try the next one.
			for (int i=0; i<members.length; i++) 
			{
				String name = members[i];
				// Check both role identity and user identity
				if (name.equals(user.userid) || isMemberOfGroup(user, name, sessionID)) 
				{
					if (permissionLog != null) {
						if (permissionLog.hasPermissionLogEntry(sessionID))
							permissionLog.addPermissionLogEntryInfo (sessionID, "Role-Check", "Success;Role="+name);
					}
					//full policy check
					boolean policyResult = executeDataPolicies (sessionID, acl, user, pe, name, data, 
					        collectedDataContexts);
					//PDI policy check
					if (policyResult)
					{
					    // With the flag off, passing the data policies is enough; with it on, the
					    // PDI check on the collected contexts must also pass.
					    if (!CHECK_PERMISSION_FOR_DATA_ENABLED.get()) {
					        return true;
					    } else {
					        boolean pdiResult = checkPermissionForData(user, sessionID, acl, toMaps(collectedDataContexts));
					        if (pdiResult) {
					            return true;
					        }
					    }
					}
				}
			}
			// Reached only when no member granted access, whether no role matched or every
			// matching role failed its checks.
			if (permissionLog != null) 
			{
				if (permissionLog.hasPermissionLogEntry(sessionID))
					permissionLog.addPermissionLogEntryInfo (sessionID, "Role-Check", "Failure(No matching roles found)");
			}
			addToAclHistory(aclName, user.userid, "denied");
			return false; // denied
	    } finally {
	        Agent.getInstance().measureStatistics("MaerskValidator.checkPermission",
	                System.currentTimeMillis() - startTime);
	    }
	}
	
	
	/**
	 * Turns each collected context into a plain map with toMap, keeping the order, for the PDI
	 * check.
	 */
	private List<Map<String, String>> toMaps (
            List<SimpleDataContextImpl> collectedDataContexts)
    {
	    List<Map<String, String>> result = new ArrayList<Map<String,String>>();
	    for (SimpleDataContextImpl simpleDataContextImpl : collectedDataContexts)
        {
            result.add(simpleDataContextImpl.toMap());
        }
        return result;
    }


    /**
     * Runs the ACL's data policies for one matching member, passed as group, and records the
     * outcome; an ACL without policies grants at once with a "granted" entry and PolicyExecuter is
     * not called.
     */
    private boolean executeDataPolicies (
            String sessionID, 
            ACLEntry acl,
            User user,
            PermissionEntry pe,
            String group,
            Object data, 
            List<SimpleDataContextImpl> collectedDataContexts) throws PTException
	{

		DataPolicyEntry [] policies = acl.getDataPolicies();
		if (policies == null || policies.length==0) 
		{
			addToAclHistory (acl.getName(), user.userid, "granted");
			return true;
		}
		//data policy check
		boolean result = PolicyExecuter.execute (sessionID, acl, pe, group, data, collectedDataContexts);
		if (result) 
		{
			addToAclHistory (acl.getName(), user.userid, "granted, data auth");
		} else 
		{
			addToAclHistory (acl.getName(), user.userid, "denied, data auth");
		}
		
		return result;
	}
	
	
	private void addToAclHistory (String aclName, String user, String result) 
	{
		if (!useAclHistory) 
			return;
		synchronized (aclHistory) 
		{
			aclHistory.addElement (new AclHistoryEntry (aclName, user, result));
			// After each append the oldest entry is dropped once the size passes 2000, so the
			// history holds the latest 2000 outcomes.
			if (aclHistory.size() > 2000) {
				aclHistory.removeElementAt(0);
			}
		}
	}
	

	/**
	 * Checks a member name in three steps: an optional numeric suffix as minimum authentication
	 * level, the built-in everyone, authenticated and anonymous names, then the roles of the
	 * user's active profile.
	 */
	public boolean isMemberOfGroup(User user, String groupName, String sessionID) throws PTException 
	{
		// For "admins.3" a user at level 2 is refused and a user at level 3 or more goes on with
		// "admins"; a non-numeric suffix as in "a.b" throws, is ignored and the full name is kept,
		// and a leading '.' is never split off.
		int idx = groupName.lastIndexOf ('.');
		if (idx > 0) 
		{
			// There is a minimum authentication model in place
			try 
			{
				int level = Integer.parseInt (groupName.substring (idx+1));
				if (user.authenticationLevel < level) 
				{
					Logger.warn (loggerName, "AGENTVALID20001", 
							"Access to group " + groupName + " failed, because user had authentication level " + user.authenticationLevel);
					return false;
				} 
				else 
				{
					groupName = groupName.substring (0, idx);
				}
			} 
			catch (Exception e) 
			{
				// Not a minimum authentication number - process as usual.
			}
		}
		        
		// Names containing ":everyone" anywhere, such as "app:everyone", count as everyone too;
		// the same holds for the ":authenticatedusers" and ":anonymous" forms below.
		if (groupName.equals ("pp_everyone") || groupName.equals("everyone") || groupName.indexOf (":everyone") != -1) 
		{
			// There is a special identifier 'everyone', which allows 
			// both logged on and anonymous users.
			return true;
		} 
		else if (groupName.equals("pp_identifiedusers") || groupName.indexOf(":authenticatedusers") != -1) 
		{
			// Only logged on users are allowed.
			if (user.isLoggedOn) 
				return true;
			else 
				return false;
		} 
		else if (groupName.equals("pp_anonymous") || groupName.equals("anonymous") || groupName.indexOf(":anonymous") != -1) 
		{
			if (user.isLoggedOn) 
				return false;
			else 
				return true;
		}

		// Only the profile whose name equals user.agreementID is searched, so roles of other
		// profiles never grant membership; a null aclList yields false.
		if (user.aclList != null) 
		{
			String activeProfile = user.agreementID;
			
			for (Enumeration e = user.aclList.elements(); e.hasMoreElements();) 
			{
				UserProfileContainer profile = (UserProfileContainer)e.nextElement();
				if (profile.getProfileName().equals(activeProfile)) 
				{
					String[] roles = profile.getRoles();
					for (int i=0; i<roles.length; i++) 
					{
						String role = roles[i];
						if (role.equals(groupName)) 
						{
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}

	
	public synchronized boolean isURLAllowed (
			User user, 
			String applicationID, 
			String url, String sessionID) throws PTException
	{
		// Matching ignores case: the URL is lowered here and each entry name is lowered before
		// comparing.
		url = url.toLowerCase();
		
		// The URL list is fetched on the first call, when the application ID changes, and again
		// once 300000 ms (5 minutes) have passed. This method is synchronized because the cached
		// fields are shared.
		if (timeOfUrlRetrieval == 0 || timeOfUrlRetrieval + URL_REFRESH_TIMER < System.currentTimeMillis()
				|| !Objects.equals(applicationID, protectedUrlsApplicationID)) 
		{
			protectedUrls = Agent.getInstance().getProtectedURLs(applicationID);
			protectedUrlsApplicationID = applicationID;
			timeOfUrlRetrieval = System.currentTimeMillis();
			// Sorted by the unlowered names, which fixes the order both match loops below rely on.
			if (protectedUrls != null) 
				MaerskValidator.quicksort(protectedUrls, 0, protectedUrls.length-1);
		}
		
		if (protectedUrls == null) 
			return true;
		
		boolean found = false;
		int matchIndex = 0;
		
		// Exact matches take precedence over wildcards; the first exact match in sorted order is
		// used.
		for (int i=0; !found && i<protectedUrls.length; i++) 
		{
			if (protectedUrls[i].getName().toLowerCase().equals(url)) 
			{
				found = true;
				matchIndex = i;
			}
		}
		
		for (int i=protectedUrls.length-1; !found && i>=0; i--) 
		{
			String check = protectedUrls[i].getName().toLowerCase();
			int len = check.length();
			if (check.charAt(len-1) == '*' && url.startsWith(check.substring (0,len-1)))
			{
				found = true;
				matchIndex = i;
			}
		}

		// The url was not protected, so it is allowed.
		if (!found) 
			return true;

		// Access is granted when any principal equals the user id or names a group the user
		// belongs to under isMemberOfGroup's rules; a matched URL with no principals is denied.
		Vector principals = protectedUrls[matchIndex].getPrincipals();
		int count = principals.size();
		
		for (int i=0; i<count; i++) 
		{
			String principal = principals.elementAt(i).toString();
			if (user.userid != null && user.userid.equals(principal))
				return true;
			
			if (isMemberOfGroup(user, principal, sessionID))
				return true;
		}
		
		return false;
	}


	public int getDefaultAuthType() 
	{
		return 25;
	}


	public void setConfiguration (Properties props) 
	{
		// An absent property turns history on; any value other than "true", in any case, turns it
		// off.
		String value = props.getProperty("useAclHistory");
		if (value != null) 
		{
			useAclHistory = value.equalsIgnoreCase("true");
		} 
		else 
		{
			useAclHistory = true;
		}
		
		// applicationName keeps its previous value when the property is absent.
		value = props.getProperty ("applicationName");
		if (value != null) 
		{
			applicationName = value;
		}
		
		String permissionLogClass = props.getProperty ("permissionLogClass");
		if (permissionLogClass != null) 
			permissionLogClass = permissionLogClass.trim();
		// A blank or absent class name removes the log; a name equal to the loaded instance's
		// class keeps that instance instead of loading it again.
		if (permissionLogClass == null || permissionLogClass.length() == 0) 
		{
			this.permissionLog = null;
		} 
		else 
		{
			// Check, if we already loaded an instance of this class.
			if (permissionLog == null || !permissionLog.getClass().getName().equals(permissionLogClass))
			{
			
				// New log class or no old loaded.
				if (Logger.isDebugEnabled(loggerName)) {
					Logger.debug (loggerName, "AGENTVALID40006", "Using PermissionLog: " + permissionLogClass);
				}
			
				try 
				{
					// The class needs a public static no-argument getInstance returning an
					// IPermissionLog; any failure, including a wrong return type, is logged and
					// rethrown as RuntimeException, and the previous log stays assigned.
					Method method = Class.forName(permissionLogClass).getMethod("getInstance");
					permissionLog = (IPermissionLog)method.invoke(null);
				} 
				catch (Throwable e) 
				{
					Logger.error (loggerName, "AGENTVALID10001", "Configuration error or classpath problem", "Unable to load revisionlog class", e);
					throw new RuntimeException ("Unable to load permissionlog class: " + e.toString());
				}
			}
		}
	}
	
	/**
	 * Quicksort for URLS, sorting entries[startIndex..endIndex] by name.
	 * Begins by picking the middle element (called 'mid'). Then each 
	 * element in the list is compared to the 'mid' element and places it
	 * in either a left pile (to be sorted again) or a right pile. When this
	 * is done, the left pile and the right pile each will be sorted using 
	 * quicksort.
	 */
	private static void quicksort(URLEntry [] entries, int startIndex, int endIndex) 
	{
		int lo = startIndex;
		int hi = endIndex;
	
		if (lo >= hi)
			return;

		// Names are compared with String.compareTo, so the order is case-sensitive.
		URLEntry mid = entries[(lo + hi) / 2]; // choose the middle element as pivot.
		
		while (lo < hi) 
		{
			while (lo < hi && entries[lo].getName().compareTo(mid.getName()) < 0) 
				lo++;
			while (lo < hi && entries[hi].getName().compareTo(mid.getName()) > 0)
				hi--;
			
			if (lo < hi) 
			{
				URLEntry temp = entries[lo];
				entries[lo] = entries[hi];
				entries[hi] = temp;
				lo++;
				hi--;
			}
		}
		
		// If the pointers crossed they are swapped back so lo is the smaller index used to split
		// the range.
		if (hi < lo) 
		{
			int temp = hi;
			hi = lo;
			lo = temp;
		}

		quicksort(entries, startIndex, lo);
		// When lo is still startIndex the right call starts one past it, so the right range never
		// restarts at startIndex.
		quicksort(entries, lo == startIndex ? lo + 1 : lo, endIndex);
	}
	public String getStatusText() 
	{
		// The first call registers the "showaclhistory" and "top25acls" providers with the Agent;
		// the returned menu points at them through action comments built by getAction.
		if (!hasSetStatusTextProvider) 
		{
			hasSetStatusTextProvider = true;
			Agent.getInstance().addSpecificStatusTextProvider("showaclhistory", new IStatusTextProvider() 
			{
				public String getStatusText() 
				{
					return showAclHistory();
				}
			});
			Agent.getInstance().addSpecificStatusTextProvider("top25acls", new IStatusTextProvider() 
			{
				public String getStatusText() 
				{
					return top25Acls();
				}
			});
		}
		
		StringBuffer menu = new StringBuffer();
		ListValues values = new ListValues ("ACL History");
		values.addElement ("<p><b>| " +
				getAction("showaclhistory", "Show AclHistory", "showaclhistory", "read") + " | " +
				getAction ("top25acls", "Top 25 most used ACLs", "top25acls", "read")+ "|</b></p>");
		menu.append(values.toHtml());
		return menu.toString();
	}

	/**
	 * Builds an HTML comment carrying the action, title, resource and permission attributes;
	 * values are inserted as given, so they must not contain double quotes.
	 */
	protected String getAction(String  action, String title, String resource, String permission) 
	{
		return "<!-- action=\"" + action + "\" title=\"" + title + 
		"\" resource=\"" + resource + "\" permission=\"" + permission + "\"-->";
	}
	
	
	private String top25Acls() 
	{
		// Groups history entries by ACL name, ignoring other sample types; the history is copied
		// under its lock so counting runs on a snapshot.
		TopX top = new TopX (new TopX.IObjectParser() 
		{
			public Object getKey(Object sample) 
			{
				if (sample instanceof AclHistoryEntry) 
				{
					AclHistoryEntry element = (AclHistoryEntry)sample;
					return element.acl;
				}
				return null;
			}
		}, 25, true);
		
		Object [] elements = null;
		synchronized (aclHistory) 
		{
			elements = aclHistory.toArray();
		}
		top.analyzeSample(elements);
		ListValues lv = new ListValues ("Top 25 most used ACL's");
		
		Object [] keys = top.getTop(25);
		for (int i=0; i<keys.length; i++) 
		{
			// Null slots in the returned key array are skipped.
			if (keys[i] == null)
				continue;
			
			lv.addElement (new String[] { keys[i].toString(), Integer.toString(top.getOccurencies(i))});
		}
		return lv.toHtml();
	}

	

	private String showAclHistory() 
	{
		// Pre-sized for a large history to limit buffer growth.
		StringBuffer sb = new StringBuffer (256*1024);
		sb.append ("<br><font size=\"+1\">ACL History</font><p><pre>");
		
		synchronized (aclHistory) 
		{
			int count = aclHistory.size();
			for (int i=0; i<count; i++) 
			{
				AclHistoryEntry entry = (AclHistoryEntry)aclHistory.elementAt(i);
				sb.append(RFC822Date.at(entry.time)).append(": [");
				// Escape acl's with < and > characters - specifically policy-acl's
				char [] chars = entry.acl.toCharArray();
				for (int x=0; x<chars.length; x++) 
				{
					if (chars[x] == '<') 
						sb.append ("&lt;");
					else if (chars[x] == '>') 
						sb.append ("&gt;");
					else 
						sb.append (chars[x]);
				}
				sb.append ("] - ");
				// Entries recorded without a user id show as "anonymous".
				sb.append(entry.user == null ? "anonymous" : entry.user).append ("[").append(entry.result).append ("]\n");
			}
			sb.append ("</pre>");
		}
		return sb.toString();
	}

	/**
	 * Listing ACL names is not supported; every call throws PTException.
	 */
	public String[] getAclNames (User user) throws PTException 
	{
		throw new PTException ("not supported");
	}
	

	/**
	 * Returns the roles array of the profile matching user.agreementID, the same array the profile
	 * holds, and falls back to user.getGroups() when there is no profile list or none matches.
	 */
	public String[] getGroupNames(User user) throws PTException 
	{
		if (user.aclList != null) 
		{
			String activeProfile = user.agreementID;
			
			for (Enumeration e = user.aclList.elements(); e.hasMoreElements();) 
			{
				UserProfileContainer profile = (UserProfileContainer)e.nextElement();
				if (profile.getProfileName().equals(activeProfile)) 
				{
					return profile.getRoles();
				}
			}
		}
		
		return user.getGroups();
	}

	/**
	 * Check user for permission on given data
	 * @param user the user
	 * @param sessionID the session id
	 * @param dataContext the data to check
	 * @return true if the user has permission, false otherwise
	 */
	public boolean checkPermissionForData(User user, String sessionID, List<Map<String, String>> dataContext) throws PTException
	{
		// Runs the PDI check without an ACL, so instances are looked up from the contexts alone
		// and history records "<data only>".
		return checkPermissionForData(user, sessionID, null, dataContext);
	}

	/**
	 * Check user for permission on given data
	 * @param user the user
	 * @param sessionID the session id
	 * @param acl the acl, may be null
	 * @param dataContexts the data to check
	 * @return true if the user has permission, false otherwise
	 */
	private boolean checkPermissionForData(User user, String sessionID, ACLEntry acl, List<Map<String, String>> dataContexts) throws PTException
	{
	    long startTime = System.currentTimeMillis();
	    try {
	        
	        // No contexts means nothing to protect, so the data is allowed.
	        if (dataContexts == null || dataContexts.size() == 0)
	        {
	            return true;
	        }
	        
	        boolean protectionKeyFound = false;
	        // With "*" any non-empty list counts as protected; otherwise some key must contain the
	        // configured text, so the default "Customer_Code" also matches a key such as
	        // "Shipper_Customer_Code". Null maps are skipped.
	        if (PROTECTION_KEY_IN_PDI.get().equals("*"))
	        {
	            protectionKeyFound = true;
	        }
	        else
	        {
	            for (Map<String, String> dataContext : dataContexts)
	            {
	                if (dataContext == null)
	                {
	                    continue;
	                }
	                Set<String> protectionKeys = dataContext.keySet();
	                for (String protectionKey : protectionKeys)
	                {
	                    protectionKeyFound = protectionKey.contains(PROTECTION_KEY_IN_PDI.get());
	                    if (protectionKeyFound)
	                    {
	                        break;
	                    }
	                }
	                if (protectionKeyFound)
	                {
	                    break;
	                }
	            }                
	        }
	        
	        // Without a protection key access is granted with no instance lookup and no history
	        // entry.
	        if (! protectionKeyFound)
	        {
	            return true; 
	        }
	        
	        List<ProtectedDataInstance> pdis = null;
	        if (acl != null)
	        {
	            pdis = Agent.getInstance().getProtectedDataInstances(dataContexts, null, acl.getName());
	        }
	        else
	        {
	            pdis = Agent.getInstance().getProtectedDataInstances(dataContexts);
	        }        
	        
	        boolean pdiResult = true;
	        // A null or empty instance list grants access.
	        if (pdis != null && (pdis == null || ! pdis.isEmpty()))
	        {
	            for (Iterator iterator = pdis.iterator(); iterator.hasNext();)
	            {
	                ProtectedDataInstance pdi = (ProtectedDataInstance) iterator.next();
	                
	                // Every instance must pass; the first failure ends the loop and denies, and a
	                // null acl is passed on to PolicyExecuter as is.
	                pdiResult = (pdiResult) && PolicyExecuter.execute(sessionID, acl, pdi);
	                
	                if (! pdiResult)
	                {
	                    // even if single policy fails
	                    break;                    
	                }
	            }
	        }
	        else
	        {
	            pdiResult = true;
	        }
	        
	        if (pdiResult) 
	        {
	            addToAclHistory (acl == null? "<data only>" : acl.getName(), user.userid, "granted, PDI auth");
	        } 
	        else 
	        {
	            addToAclHistory (acl == null? "<data only>" : acl.getName(), user.userid, "denied, PDI auth");
	        }
	        
	        return pdiResult;
	    } finally {
	        Agent.getInstance().measureStatistics("MaerskValidator.checkPermissionForData", System.currentTimeMillis() - startTime);
	    }
	}
}
