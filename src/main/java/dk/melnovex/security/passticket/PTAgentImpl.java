/*
 * Client-side agent that forwards session, logon, state and authorization requests to one or more
 * remote session controllers and keeps local LRU caches of their answers. Peer connections are
 * held per numeric cluster id and rebuilt from configuration in configUpdated; each call picks a
 * peer from the cluster id inside the session ID, or uses the default cluster. Cached user objects
 * are loaded on demand through getObject, dropped before every state-changing command, and
 * refilled from the user the server sends back. Permission checks run against the cached user
 * through a pluggable validator loaded by class name, and registered PTListeners hear about
 * logons, logoffs, new sessions and removals.
 */
package dk.melnovex.security.passticket;

import dk.melnovex.caching.lru.LruCache;
import dk.melnovex.caching.lru.LruCacheObjectGetter;
import dk.melnovex.log.Logger;
import dk.melnovex.managed.service.client.ManagedService;
import dk.melnovex.managed.service.connection.IPeerConnectionListener;
import dk.melnovex.managed.service.connection.PeerClient;
import dk.melnovex.managed.service.gui.ListNameValuePairs;
import dk.melnovex.managed.service.gui.ListValues;
import dk.melnovex.peer2peer.Peer;
import dk.melnovex.security.authorization.client.ACLEntry;
import dk.melnovex.security.authorization.client.GroupEntry;
import dk.melnovex.security.authorization.client.PermissionEntry;
import dk.melnovex.security.authorization.client.ProtectedDataInstance;
import dk.melnovex.security.authorization.client.URLEntry;
import dk.melnovex.security.authorization.client.UserEntry;
import dk.melnovex.security.confstat.cmds.client.RemoteServiceInfo;
import dk.melnovex.security.exception.ConfigServerException;
import dk.melnovex.security.exception.ConfigurationException;
import dk.melnovex.security.exception.InvalidNameException;
import dk.melnovex.security.passticket.cmds.client.CancelLogoffCommand;
import dk.melnovex.security.passticket.cmds.client.ChangePasswordCommand;
import dk.melnovex.security.passticket.cmds.client.ConfirmCommand;
import dk.melnovex.security.passticket.cmds.client.CreateCrossDomainSessionCommand;
import dk.melnovex.security.passticket.cmds.client.CreateSessionCommand;
import dk.melnovex.security.passticket.cmds.client.DataExchangeCommand;
import dk.melnovex.security.passticket.cmds.client.FlushCacheEntryCommand;
import dk.melnovex.security.passticket.cmds.client.GetAclCommand;
import dk.melnovex.security.passticket.cmds.client.GetAvailableUsersCommand;
import dk.melnovex.security.passticket.cmds.client.GetGroupCommand;
import dk.melnovex.security.passticket.cmds.client.GetProtectedDataInstanceCommand;
import dk.melnovex.security.passticket.cmds.client.GetUrlCommand;
import dk.melnovex.security.passticket.cmds.client.GetUserInfoCommand;
import dk.melnovex.security.passticket.cmds.client.LogoffCommand;
import dk.melnovex.security.passticket.cmds.client.LogonCommand;
import dk.melnovex.security.passticket.cmds.client.ModifyStateCommand;
import dk.melnovex.security.passticket.cmds.client.ModifyStateObjectCommand;
import dk.melnovex.security.passticket.cmds.client.NewTokenCommand;
import dk.melnovex.security.passticket.cmds.client.RemoveSessionCommand;
import dk.melnovex.security.passticket.cmds.client.SecureDataExchangeCommand;
import dk.melnovex.security.passticket.cmds.client.TransactionLogCommand;
import dk.melnovex.security.passticket.cmds.client.ValidateCredentialsCommand;
import dk.melnovex.security.sessionctrl.ExtendedAgentInvocationHandler;
import dk.melnovex.security.sessionctrl.IExtendedAgent;
import dk.melnovex.security.utils.ListAllRunningThreads;
import dk.melnovex.security.utils.Listed;
import dk.melnovex.security.utils.OutOfMemoryErrorHandler;
import dk.melnovex.security.utils.UniqueId;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import net.jalrevan.security.framework.configuration.BooleanConfigurationParameter;
import net.jalrevan.security.framework.configuration.ConfigurationParameterBuilder;

/**
 * Agent used to access the session controller. Sessions, ACLs and groups are
 * cached locally; peer connections to the session controllers are created per
 * cluster from the configuration.
 */
public class PTAgentImpl extends ManagedService implements IAgent, IExtendedAgent, 
									LruCacheObjectGetter<UniqueId, User>, IPTManager {

	private static final String loggerName = "SCAGENT";
	/**
	 * PTListener objects told about session events; Vector is synchronized, and each notification
	 * loop enumerates it directly.
	 */
	private Vector listeners = new Vector();

	/**
	 * Maps a Short cluster id to the PeerClient for that cluster. Rebuilds and full iterations
	 * lock on this table; single lookups rely on Hashtable's own synchronization.
	 */
	private Hashtable peers = new Hashtable();

	/**
	 * Cluster used when no session ID is available to route by. It stays -1 until configUpdated
	 * parses defaultClusterId, so getPeer() throws PTException before the first configuration
	 * update.
	 */
	private short defaultClusterId = -1; 

	private String serverName = null;
	/**
	 * Last seen value of the ptsserver property, kept so configUpdated can rebuild peers only when
	 * the value actually changes.
	 */
	private String ptsServers = null;

	/**
	 * Plug-in that answers permission, group and URL checks for a cached User. It is set by init
	 * or configUpdated, so methods that call it need one of those to have run first.
	 */
	private IAgentValidator agentValidator;

	/**
	 * Session cache keyed by session ID; this object is its getter, so getObject supplies the User
	 * for a key.
	 */
	private transient LruCache<UniqueId, User> userCache;
	private transient LruCache<String, GroupEntry> groupCache;
	/**
	 * Keys are "identifier:aclName"; values are AclCacheEntry wrappers, so absent ACLs are
	 * remembered as well as present ones.
	 */
	private transient LruCache<String, AclCacheEntry> aclCache;
	/**
	 * Maps an impersonation key to a session ID. It is built with no getter, and entries are added
	 * only by impersonateLogon.
	 */
	private transient LruCache<String, String> impersonationCache;
	/**
	 * IConfigListener objects told about every configuration update; addConfigListener keeps them
	 * unique.
	 */
	private Vector configListeners = new Vector();

	private Vector statusTextProviders = new Vector();
	/**
	 * Maps a status action name to the provider whose text replaces the built-in page for that
	 * action in getStatusText.
	 */
	private Hashtable specificStatusTextProviders = new Hashtable();

	/**
	 * When false, getACL and getGroup empty their whole cache after each lookup, so the next
	 * lookup goes to the server again.
	 */
	private boolean useAclAndGroupCache = true;
	private boolean useSessionCache = true;
	private boolean useImpersonationSessionCache = true;

	/**
	 * Last seen value of the clusters property; a change in it rebuilds all peer connections.
	 */
	private String clusters = null;

	/**
	 * Switch read by checkPermissionForData; while it is false (the default) that method grants
	 * every request without looking at the session.
	 */
	public static final BooleanConfigurationParameter PDI_CHECK_ENABLED = ConfigurationParameterBuilder.getBooleanConfigurationParameter("pdi.check.enabled",
			Boolean.valueOf(false));

	/**
	 * Cache value for an ACL lookup. exists=false records that the server had no such ACL, so
	 * repeated lookups of a missing ACL are answered from the cache.
	 */
	private static class AclCacheEntry {
		boolean exists;
		ACLEntry entry;

		public AclCacheEntry() {
			exists = false;
		}

		public AclCacheEntry(ACLEntry entry) {
			this.entry = entry;
			exists = true;
		}
	}

	/**
	 * Getter for aclCache: splits the key, asks the default cluster's session controller for the
	 * ACL and wraps the first entry returned.
	 */
	class AclEntryGetter implements LruCacheObjectGetter<String, AclCacheEntry> {
		public AclCacheEntry getObject(String key) {
			long t1 = System.currentTimeMillis();
			try {
				// The key is split at the first ':'; for "web:admin" the identifier is "web" and
				// the ACL name is "admin".
				int idx = key.indexOf(':');
				String aclName = key.substring(idx + 1);
				String identifier = key.substring(0, idx);
				if (Logger.isDebugEnabled(loggerName))
					Logger.debug(loggerName, "SCAGENT40001", getName() + " Getting ACL Entry: " + aclName);
				GetAclCommand cmd = new GetAclCommand(aclName, identifier);
				try {
					// ACL requests carry no session ID, so they always go to the default cluster's
					// peer.
					cmd = (GetAclCommand) getPeer().sendAndWait(cmd);
				} catch (Exception e) {
					Logger.warn(loggerName, "SCAGENT20001", getName() + " Unable to get ACL entry from server", e);
					// Transport and server failures become a RuntimeException, so no AclCacheEntry
					// is produced for that key.
					throw new RuntimeException("Unable to get ACL entry from server: " + e.toString());
				}
				if (cmd.exception != null) {
					Logger.warn(loggerName, "SCAGENT20002", getName() + " Server threw exception trying to get acl: "
							+ aclName, cmd.exception);
					throw new RuntimeException("Unable to get ACL entry from server: " + cmd.exception);
				}
				// An empty or missing list produces a "does not exist" entry; a reply that cannot
				// be read as an ACLEntry is treated the same way.
				try {
					if ((cmd.aclEntries == null) || (cmd.aclEntries.size() == 0))
						return new AclCacheEntry();
					return new AclCacheEntry((ACLEntry) cmd.aclEntries.firstElement());
				} catch (Exception e) {
					Logger.warn(loggerName, "SCAGENT20003", getName() + " Exception getting cache entry out of server reply", e);
					return new AclCacheEntry();
				}
			} finally {
				// The timer sits in finally, so failed requests are timed as well as successful
				// ones.
				getStatistics().getTimer("ACL Requests to Session Controller").add(System.currentTimeMillis() - t1);
			}
		}
	}

	/**
	 * Getter for groupCache: same key layout as AclEntryGetter, but every failure yields null
	 * instead of an exception, so absent groups are not cached as negative entries.
	 */
	class GroupEntryGetter implements LruCacheObjectGetter<String, GroupEntry> {
		public GroupEntry getObject(String key) {
			int idx = key.indexOf(':');
			String groupName = key.substring(idx + 1);
			String identifier = key.substring(0, idx);
			GetGroupCommand cmd = new GetGroupCommand(groupName, identifier);
			try {
				long t1 = System.currentTimeMillis();
				cmd = (GetGroupCommand) getPeer().sendAndWait(cmd);
				// Only completed round trips are timed; a failed send returns before this line.
				getStatistics().getTimer("Group Requests to Session Controller").add(System.currentTimeMillis() - t1);
			} catch (Exception e) {
				Logger.warn(loggerName, "SCAGENT20004", getName() + " Unable to Group entry from server", e);
				return null;
			}
			if (cmd.exception != null) {
				Logger.warn(loggerName, "SCAGENT20005", getName() + " Server threw exception trying to get group: "
						+ groupName, cmd.exception);
				return null;
			}
			if (cmd.groupEntries == null)
				return null;
			return (GroupEntry) cmd.groupEntries.firstElement();
		}
	}

	/**
	 * Connection callbacks for every PeerClient built in configUpdated.
	 */
	private class PeerListener implements IPeerConnectionListener {
		public void connected(String message) {
			usiDebug(true, null, "PeerClient.connected", message);
			// On each (re)connection every cache, including the password/session map and its
			// salts, is emptied, so nothing cached before the connection is served afterwards.
			userCache.clear();
			groupCache.clear();
			aclCache.clear();
			impersonationCache.clear();
			pwUIdUserSessionCache.clear();
			pwUIdUserSessionSaltMap.clear();
			Logger.debug(loggerName,"SCAGENT40022a", "In connected");
		}
		public void disconnected(String message) {
			// Disconnection only writes a debug line; cached entries stay until the next connect.
			usiDebug(true, null, "PeerClient.disconnected", message);
		}
	}

	/**
	 * One listener instance is shared by all peers.
	 */
	private IPeerConnectionListener peerListener = new PeerListener();

	/**
	 * Value in pwUIdUserSessionCache: the salted password hash and the session ID it logged on.
	 */
	private static class UserIdPwSessionEntry {
		String hashedPW;
		String sessionToken;
		public UserIdPwSessionEntry(String aHashedPW, String aSessionToken) {
			hashedPW = aHashedPW;
			sessionToken = aSessionToken;
		}
	}

	/**
	 * The constructor needs a service name to get it's configuration.
	 */
	public PTAgentImpl(String serverName) throws IOException, InvalidNameException {
		// Both constructors create the same set of caches; only the session cache has this object
		// as its getter.
		super(serverName);
		this.serverName = serverName;
		userCache = new LruCache(this, "session");
		aclCache = new LruCache(new AclEntryGetter(), "acl");
		groupCache = new LruCache(new GroupEntryGetter(), "group");
		// No getter is given; impersonateLogon fills this cache itself.
		impersonationCache = new LruCache(null, "impersonation");
		pwUIdUserSessionCache = new LruCache("pw_uid_user_session");
		// Salt per user name, read and filled by logonWithPWUIDCache.
		pwUIdUserSessionSaltMap = new ConcurrentHashMap();
	}

	/**
	 * The constructor if config server address and broadcast address is
	 * supplied manually, use this.
	 */
	public PTAgentImpl(String serverName, String cfgServer, String broadcastAddress) throws IOException,
			InvalidNameException {
		// Same cache setup as the one-argument constructor, with the config server and broadcast
		// address given explicitly.
		super(serverName, cfgServer, broadcastAddress);
		this.serverName = serverName;
		userCache = new LruCache(this, "session");
		aclCache = new LruCache(new AclEntryGetter(), "acl");
		groupCache = new LruCache(new GroupEntryGetter(), "group");
		impersonationCache = new LruCache(null, "impersonation");
		pwUIdUserSessionCache = new LruCache("pw_uid_user_session");
		pwUIdUserSessionSaltMap = new ConcurrentHashMap();
	}

	/**
	 * Listeners are appended without a duplicate check, so a listener added twice is notified
	 * twice.
	 */
	public void addPTListener(PTListener listener) {
		listeners.addElement(listener);
	}

	public Properties getConfiguration() throws ConfigurationException {
		return super.getConfiguration();
	}

	/**
	 * Wraps the checked InvalidNameException in ConfigurationException so callers handle one
	 * exception type.
	 */
	public Properties getConfiguration(String serverName) throws ConfigurationException {
		try {
			return super.getConfiguration(serverName);
		} catch (InvalidNameException e) {
			throw new ConfigurationException("error in server name", e);
		}
	}

	/**
	 * Change the logon password of a user. The user returned by the session
	 * controller is cached, and an exception from the server is rethrown.
	 */
	public void changePassword(String sessionID, String oldPassword, String newPassword) throws PTException {
		// The session is routed to the peer of the cluster encoded in its ID.
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		if (Logger.isDebugEnabled(loggerName))
			Logger.debug(loggerName, "SCAGENT40002", getName() + " Changing password for session " + sessionID);
		if ((oldPassword == null) || (newPassword == null))
			throw new IllegalArgumentException("old password or new password is null");
		ChangePasswordCommand cmd = new ChangePasswordCommand(sessionID, oldPassword, newPassword);
		try {
			cmd = (ChangePasswordCommand) getPeer(sessionID).sendAndWait(cmd);
		} catch (Throwable e) {
			throw new PTException(e.toString());
		}
		// The returned user is cached before the server exception is rethrown, so the cache holds
		// whatever the server sent even when the change failed.
		userCache.put(new UniqueId(sessionID), cmd.user);
		if (cmd.exception != null)
			throw cmd.exception;
	}

	/**
	 * Checks if a session has permission to access an ACL.
	 */
	public boolean checkPermission(String sessionID, String aclName) throws PTException {
		// Pattern shared by most session getters below: reject a malformed ID with
		// IllegalArgumentException, read the User through the session cache (a cache miss loads it
		// through getObject), treat an InvocationTargetException as "not found", and throw
		// PTException when no user results.
		long t1 = System.currentTimeMillis();
		try {
			if (!UniqueId.isProperSessionID(sessionID))
				throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
			if (Logger.isDebugEnabled(loggerName))
				Logger.debug(loggerName, "SCAGENT40003", getName() + " Checking permission " + aclName
						+ " for session " + sessionID);
			User user = null;
			try {
				user = userCache.get(new UniqueId(sessionID));
			} catch (java.lang.reflect.InvocationTargetException e) {
				// just return null
			}
			if (user == null)
				throw new PTException("Cannot find session " + sessionID);
			// The decision is left to the configured validator; the time spent, including
			// failures, is added to the Agent.checkPermission timer.
			return agentValidator.checkPermission(user, aclName, sessionID);
		} finally {
			getStatistics().getTimer("Agent.checkPermission").add(System.currentTimeMillis() - t1);
		}
	}

	/**
	 * Checks if a session has permission to access an ACL, with additional data
	 * for custom permission checking.
	 */
	public boolean checkPermission(String sessionID, String aclName, Object additionalData) throws PTException {
		long t1 = System.currentTimeMillis();
		try {
			if (!UniqueId.isProperSessionID(sessionID))
				throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
			if (Logger.isDebugEnabled(loggerName))
				Logger.debug(loggerName, "SCAGENT40004", getName() + " Checking permission " + aclName
						+ " for session " + sessionID + " with data: " + additionalData);
			User user = null;
			try {
				user = userCache.get(new UniqueId(sessionID));
			} catch (java.lang.reflect.InvocationTargetException e) {
				// just return null
			}
			if (user == null)
				throw new PTException("Cannot find session " + sessionID);
			// Falls back to the plain check when there is no extra data or the validator cannot
			// take it, so a plain IAgentValidator still works here.
			if (additionalData == null || !(agentValidator instanceof IExtendedAgentValidator))
				return agentValidator.checkPermission(user, aclName, sessionID);
			return ((IExtendedAgentValidator) agentValidator).checkPermission(user, aclName, sessionID, additionalData);
		} finally {
			getStatistics().getTimer("Agent.checkPermission").add(System.currentTimeMillis() - t1);
		}
	}

	/**
	 * Clear session cache... does not logoff remote session controller.
	 */
	public void clearCache() {
		// Only the session cache is emptied; ACL, group, impersonation and password caches keep
		// their entries, and the session controller is not told.
		userCache.clear();
	}

	/**
	 * Called when the configuration is updated. Config listeners are notified.
	 * If the name is this server's name, the agent validator is reloaded when
	 * <code>agentvalidator</code> changed, and the peer connections to the
	 * session controllers are recreated when <code>clusters</code> or
	 * <code>ptsserver</code> changed.
	 */
	public void configUpdated(String name) {

		// get the new configuration - exit if no contact to configserver
		Properties props;
		// Without a configuration nothing below runs, so the current validator and peers stay as
		// they are.
		try {
			props = getConfiguration(name);
		} catch (Throwable t) {
			Logger.error(loggerName, "SCAGENT10004",
					"Unable to get configuration from config server - probably network error or invalid configuration (of this servers name)",
					"Error getting configuration", t);
			return;
		}

		// send notification
		Enumeration elems = configListeners.elements();
		IConfigListener listener;
		while (elems.hasMoreElements()) {
			listener = (IConfigListener) elems.nextElement();
			if (name.equals(getName()))
				listener.configUpdated(props);
			else
				listener.configUpdated(name, props);
		}

		// if not update of current server - ignore the rest
		if (!name.equals(getName()))
			return;

		// A missing agentvalidator property means DefaultValidator here, unlike init, which leaves
		// the validator unset in that case.
		String str = props.getProperty("agentvalidator", DefaultValidator.class.getName());
		if (str != null) {
			// The validator is reinstantiated only when the configured class name differs, so its
			// state survives updates that keep the same class.
			if ((agentValidator == null) || (!agentValidator.getClass().getName().equals(str))) {
				// load the new agent validator
				try {
					Class cls = Class.forName(str);
					// On a loading failure the previous validator, if any, is kept and still
					// receives the new configuration below.
					agentValidator = (IAgentValidator) cls.newInstance();
				} catch (Throwable t) {
					Logger.error(loggerName, "SCAGENT10017",
							"Configuration or classpath error, see exception for details", "Cannot load agent validator", t);
				}
			}
		}

		if (agentValidator != null)
			agentValidator.setConfiguration(props);

		// A non-numeric value throws NumberFormatException out of this method, leaving the peer
		// and out-of-memory settings below unchanged. 0 is also the default, which triggers the
		// warning.
		defaultClusterId = Short.parseShort(props.getProperty("defaultClusterId", "0"));
		if(defaultClusterId==0) Logger.warn(loggerName, "SCAGENT20006", "defaultClusterId NOT BEEN SET. AGENT WILL TRY TO CONNECT TO ClusterId=0");

		// If the clusters property changed, we recreate the clusters
		String oldClusters = clusters;
		clusters = props.getProperty("clusters");
		// Peers are rebuilt only when clusters is present and differs from the previous value;
		// removing the property later leaves the existing peers in place.
		if ((clusters != null) && ((oldClusters == null) || (!oldClusters.equals(clusters)))) {
			synchronized (peers) {
				Enumeration e = peers.elements();
				while (e.hasMoreElements()) {
					PeerClient peer = (PeerClient) e.nextElement();

					// The listener is detached after closing so the old peer's callbacks no longer
					// reach this agent's caches.
					peer.close();
					peer.setListener(null);
				}
				peers.clear();
			}
			// Each cluster id from the list is used both in the property name
			// cluster.<id>.sessioncontrollers and, parsed as a short, as the key in peers.
			Listed listOfClusterIds = new Listed(clusters);

			String[] list = listOfClusterIds.toArray();

			//for every clusterId in list...
			for (int i = 0; i < list.length; i++) {
				String clusterId = list[i];
				// please not in this code the name convention cluster.<clusterid>.sessioncontrollers
				String sessionControllersInCluster = props.getProperty("cluster." + clusterId + ".sessioncontrollers");

				/*Collect all session controllers in
				cluster[clusterId] and add this list to peers, which is a configuration
				parameter to the peerclient... thus letting it rollover on ips when trying to connect
				it is also given a cluster id number to be able to identify its corresponding cluster
				 */

				try {
					// The whole controller list for the cluster goes to one PeerClient, which is
					// then responsible for choosing among them.
					PeerClient peer = new PeerClient(getName()+" cluster "+clusterId, sessionControllersInCluster, getStatistics(), this, props,
							"sessioncontroller");
					peer.setListener(peerListener);
					// A cluster id that is not a valid short makes this constructor throw
					// NumberFormatException, which the MalformedURLException handler does not
					// catch.
					peers.put(new Short(clusterId), peer);
				} catch (MalformedURLException e1) {
					Logger.error(loggerName, "SCAGENT10117","Configuration error, ignoring entry " + sessionControllersInCluster + " , see exception for details", "Cannot create Peer connection to session controller", e1);
				}
			}
		}

		// if the PTS server changed then disconnect from the PTS server and
		// reconnect to the next server UNLESS new configuration states there
		// are multiple clusters
		String oldPtsServers = ptsServers;
		ptsServers = props.getProperty("ptsserver");

		// The ptsserver form applies only when no clusters property is set, and again only when
		// its value changed.
		if(ptsServers != null && clusters == null && (oldPtsServers == null || !oldPtsServers.equals(ptsServers))) {

			if(Logger.isInfoEnabled(loggerName))
				Logger.info(loggerName, "SCAGENT30004", getName() + " PTAgent configuration updated - pts server now: " + ptsServers);

			synchronized (peers) {
				Enumeration e = peers.elements();
				while (e.hasMoreElements()) {
					PeerClient peer = (PeerClient) e.nextElement();

					peer.close();
				}
				peers.clear();

				// Entries are split on ';'. Each is either "id=config", for example "3=ctrlA"
				// giving cluster 3 with config "ctrlA", or a bare config such as "ctrlB", which is
				// stored under defaultClusterId.
				StringTokenizer st = new StringTokenizer(ptsServers, ";");
				while(st.hasMoreTokens()) {
					String peerClientConfig = st.nextToken();

					if(peerClientConfig.indexOf('=')==-1) {
						// We have an old system - create a default clusterId instead
						// The PTS server configuration has NO location for the clusterId
						Short clusterId = new Short(defaultClusterId);

						try {
							PeerClient peer = new PeerClient(getName()+" cluster "+clusterId, peerClientConfig , getStatistics(), this, props,
									"sessioncontroller");
							peer.setListener(peerListener);
							peers.put(clusterId, peer);
						} catch (Exception e1) {
	                        Logger.error(loggerName, "SCAGENT10118","Configuration error, ignoring entry " + peerClientConfig + " , see exception for details", "Cannot create Peer connection to session controller", e1);
                        }
					} else {
						// Everything before the first '=' must parse as a short; otherwise
						// NumberFormatException leaves this method with the remaining entries
						// unprocessed.
						Short clusterId = new Short(Short.parseShort(peerClientConfig.substring(0,peerClientConfig.indexOf('='))));
						peerClientConfig = peerClientConfig.substring(peerClientConfig.indexOf('=')+1);
						try {
							PeerClient peer = new PeerClient(getName()+" cluster "+clusterId, peerClientConfig, getStatistics(), this, props,
									"sessioncontroller");
							peer.setListener(peerListener);
							peers.put(clusterId, peer);
						} catch (MalformedURLException e1) {
	                        Logger.error(loggerName, "SCAGENT10117","Configuration error, ignoring entry " + peerClientConfig + " , see exception for details", "Cannot create Peer connection to session controller", e1);
                        }
					}
				}

				if(Logger.isDebugEnabled(loggerName))
					Logger.debug(loggerName, "SCAGENT10119", getName()+" using " + peers);
			}
		}

		// propagate configuration to peers
		synchronized (peers) {
			Enumeration e = peers.elements();
			while (e.hasMoreElements()) {
				PeerClient peer = (PeerClient) e.nextElement();
				try {
	                peer.setConfiguration(props);
                } catch (Exception e1) {
                    Logger.error(loggerName, "SCAGENT10120","Configuration error, see exception for details", "Cannot set configuration for PeerClient", e1);
                }
			}
		}

		// Anything other than "true", in any letter case, turns the out-of-memory exit off.
		str = props.getProperty("exitOnOutOfMemory", "false");
		OutOfMemoryErrorHandler.exitOnOutOfMemory = str.equalsIgnoreCase("true");
	}

	/**
	 * Delete the state variable for given key.
	 */
	public void deleteStateVariable(String sessionID, String key) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		// Deletion is a persistent set with a null value, so it goes through the same server
		// command and cache eviction as setStateVariable.
		setStateVariable(sessionID, key, null, true);
	}

	/**
	 * Gets the peer connection for the default cluster id of this PTAgent
	 */
    public PeerClient getPeer() throws PTException {
		// Throws PTException until configUpdated has set a default cluster id that has a peer.
		return getPeer(defaultClusterId);
	}

	/**
	 * Gets the peer connection corresponding to the clusterid given by
	 * parameter
	 */
	public PeerClient getPeer(short clusterId) throws PTException {
		return getPeer(new Short(clusterId));
	}

	/**
	 * Helper method that handles peer-connection-fetching and potential error
	 */
	private PeerClient getPeer(Short clusterId) throws PTException {
		// Short compares by value, so a freshly boxed id finds the entry stored under an equal
		// key.
		PeerClient peer = (PeerClient) peers.get(clusterId);
		if(peer==null)
			throw new PTException("could not get peer connection for cluster id "+clusterId);
		return peer;
	}

	/**
	 * Gets the session controller peer corresponding to the clusterid contatined
	 * in the sessionid
	 */
	public PeerClient getPeer(String sessionid) throws PTException {
		// The cluster comes from the session ID itself, so a session is always served by the
		// cluster that issued it.
		return getPeer(new Short((new UniqueId(sessionid)).getClusterID()));
	}

	/**
	 * Gets the session controller peer corresponding to the clusterid contatined
	 * in the uid
	 */
	public PeerClient getPeer(UniqueId uid) throws PTException {
		return getPeer( uid.getClusterID() );
	}

	/**
	 * Get an ACL Entry directly
	 */
	public ACLEntry getACL(String aclName, String identifier) throws PTException {

		// An absent identifier becomes the text "null", keeping the key in the
		// "identifier:aclName" layout that AclEntryGetter splits.
		StringBuffer sb = new StringBuffer(aclName.length() + 256);
		if (identifier == null)
			sb.append("null:");
		else
			sb.append(identifier).append(':');
		sb.append(aclName);
		AclCacheEntry acl = null;
		try {
			acl = aclCache.get(sb.toString());
		} catch (java.lang.reflect.InvocationTargetException e) {
			// old implementation returned null in this case
		}
		// Both a failed fetch and a recorded absent ACL return null, so callers cannot tell them
		// apart.
		if ((acl == null) || (!acl.exists))
			return null;
		
		// With caching turned off, this lookup is still served from the cache and the clear
		// affects only the next call.
		if (!useAclAndGroupCache)
			aclCache.clear();
		return acl.entry;
	}

	/**
	 * Gets the names of all ACLs that the user has permission to access.
	 */
	public String[] getUserACLs(String sessionID) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		if (Logger.isDebugEnabled(loggerName))
			Logger.debug(loggerName, "SCAGENT40005", getName() + " Getting Acl names for session " + sessionID);
		User user = null;
		try {
			user = userCache.get(new UniqueId(sessionID));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// just return null
		}
		if (user == null)
			throw new PTException("Cannot find session " + sessionID);
		return agentValidator.getAclNames(user);
	}

	/**
	 * Gets the names of all groups that the user is member of.
	 */
	public String[] getUserGroups(String sessionID) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		if (Logger.isDebugEnabled(loggerName))
			Logger.debug(loggerName, "SCAGENT40006", getName() + " Getting group names for session " + sessionID);
		User user = null;
		try {
			user = userCache.get(new UniqueId(sessionID));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// just return null
		}
		if (user == null)
			throw new PTException("Cannot find session " + sessionID);
		return agentValidator.getGroupNames(user);
	}

	/**
	 * Get an group Entry directly
	 */
	public GroupEntry getGroup(String groupName, String identifier) throws PTException {

		// StringBuffer.append(null) writes "null", so a null identifier yields the same key prefix
		// as in getACL.
		StringBuffer sb = new StringBuffer();
		sb.append(identifier);
		sb.append(':');
		sb.append(groupName);
		GroupEntry grp = null;
		try {
			grp = groupCache.get(sb.toString());
		} catch (java.lang.reflect.InvocationTargetException e) {
			// old implementation returned null in this case
		}
		// A null result may mean the group does not exist or the fetch failed; GroupEntryGetter
		// returns null for both.
		if (!useAclAndGroupCache)
			groupCache.clear();
		return grp;

	}

	/**
	 * Gets a list of all ACLs available in this Session controller network
	 */
	public ACLEntry[] getAvailableACLs(String identifier) throws PTException {
		// A null ACL name asks the server for the whole list rather than one entry.
		GetAclCommand cmd = new GetAclCommand(null, identifier);
		try {
			cmd = (GetAclCommand) getPeer().sendAndWait(cmd);
		} catch (IOException e) {
			Logger.warn(loggerName, "SCAGENT20007", getName() + " Unable to ACL list from server", e);
			return null;
		}
		if (cmd.exception != null)
			throw cmd.exception;
		// An I/O failure returns null, while a missing list from a reachable server throws;
		// callers must handle both.
		if (cmd.aclEntries == null)
			throw new PTException("No ACLs available");
		ACLEntry[] ae = new ACLEntry[cmd.aclEntries.size()];
		cmd.aclEntries.copyInto(ae);
		return ae;
	}

	/**
	 * Gets a list of all Groups available in this Session controller network
	 */
	public GroupEntry[] getAvailableGroups(String identifier) throws PTException {
		// Same request shape as getAvailableACLs with a null group name; a transport failure
		// likewise returns null.
		GetGroupCommand cmd = new GetGroupCommand(null, identifier);
		try {
			cmd = (GetGroupCommand) getPeer().sendAndWait(cmd);
		} catch (IOException e) {
			Logger.warn(loggerName, "SCAGENT20008", "Unable to group list from server", e);
			return null;
		}
		if (cmd.exception != null)
			throw cmd.exception;
		if (cmd.groupEntries == null)
			throw new PTException("No groups available");
		GroupEntry[] ae = new GroupEntry[cmd.groupEntries.size()];
		cmd.groupEntries.copyInto(ae);
		return ae;
	}

	/**
	 * Gets the channel type contained in the session ID
	 */
	public String getChannelType(String sessionID) {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		// Read from the session ID itself; neither the cache nor the server is consulted.
		return (new UniqueId(sessionID)).getChannelType();
	}

	/**
	 * Get the CICS password for this user
	 */
	public String getCICSPassword(String sessionID) throws PTException {
		// Returns the cached field as is, which may be null; only a missing session throws.
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		User user = null;
		try {
			user = userCache.get(new UniqueId(sessionID));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// just return null
		}
		if (user != null)
			return user.cicsPassword;
		throw new PTException("Cannot find session " + sessionID);
	}

	/**
	 * Get the CICS username for this user
	 */
	public String getCICSUser(String sessionID) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		User user = null;
		try {
			user = userCache.get(new UniqueId(sessionID));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// just return null
		}
		if (user != null)
			return user.cicsUser;
		throw new PTException("Cannot find session " + sessionID);
	}

	/**
	 * Get the customer ID for the user who owns this session
	 *
	 * @throws PTException if the user is not logged on
	 */
	public String getCustomerID(String sessionID) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		User user = null;
		try {
			user = userCache.get(new UniqueId(sessionID));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// just return null
		}
		if (user != null) {
			// Unlike getUser or getPassword, this requires a logged-on session, not just a known
			// one.
			if (!user.isLoggedOn)
				throw new PTException("The user is not logged in");
			return user.customerID;
		}
		throw new PTException("Cannot find session " + sessionID);
	}

	/**
	 * Get the agreement reference number for the user who owns this session
	 *
	 * @throws PTException if the user is not logged on
	 */
	public String getAgreementID(String sessionID) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		// Same rule as getCustomerID: a known but anonymous session throws.
		User user = null;
		try {
			user = userCache.get(new UniqueId(sessionID));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// just return null
		}
		if (user != null) {
			if (!user.isLoggedOn)
				throw new PTException("The user is not logged in");
			return user.agreementID;
		}
		throw new PTException("Cannot find session " + sessionID);
	}

	/**
	 * Fetches the user of the session from the session controller. Used by
	 * the session cache; returns null if the server cannot be reached.
	 */
	public User getObject(UniqueId key) {
		// The session ID string is sent to the peer for the cluster encoded in the key.
		GetUserInfoCommand cmd = new GetUserInfoCommand(key.toString());
		if (Logger.isDebugEnabled(loggerName))
			Logger.debug(loggerName, "SCAGENT40007", getName() + " Asking PTS for session with ID: " + key);
		long t1 = System.currentTimeMillis();
		try {
			cmd = (GetUserInfoCommand) getPeer(key).sendAndWait(cmd);
			// Successful and failed fetches go to separate timers, so the failure timer's count is
			// the number of unreachable lookups.
			getStatistics().getTimer("Get user info from PTS server").add(System.currentTimeMillis() - t1);
		} catch (Exception e) {
			getStatistics().getTimer("Get user info from PTS server - failed").add(System.currentTimeMillis() - t1);
			Logger.error(loggerName, "SCAGENT10005", "Cannot read from Session Controller, probably network error", "Unable to get "
					+ key + " from server", e);
			return null;
		}
		// May be null when the server does not know the session; isValid and the getters then
		// treat the session as unknown.
		return cmd.user;
	}

	/**
	 * Get the password for this user
	 */
	public String getPassword(String sessionID) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		User user = null;
		try {
			user = userCache.get(new UniqueId(sessionID));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// just return null
		}
		if (user != null)
			return user.password;
		throw new PTException("Cannot find session " + sessionID);
	}

	/**
	 * Get a state variable value for this user
	 */
	public String getStateVariable(String sessionID, String key) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		User user = null;
		try {
			user = userCache.get(new UniqueId(sessionID));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// just return null
		}
		if (user != null) {
			// No variables at all and a missing key both give null.
			if (user.stateVariables == null)
				return null;
			return (String) user.stateVariables.get(key);
		}
		throw new PTException("Cannot find session " + sessionID);
	}

	/**
	 * Get the user id for this user
	 */
	public String getUser(String sessionID) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		User user = null;
		try {
			user = userCache.get(new UniqueId(sessionID));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// just return null
		}
		if (user != null)
			return user.userid;
		throw new PTException("Cannot find session " + sessionID);
	}

	/**
	 * Returns a clone of this user object, so callers do not share the cached
	 * reference.
	 */
	public User getUserObject(String sessionID) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		User user = null;
		try {
			user = userCache.get(new UniqueId(sessionID));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// just return null
		}
		// The cached User is cloned so callers can change the copy without altering the cached
		// session.
		if (user != null)
			return (User) user.clone();
		throw new PTException("Cannot find session " + sessionID);
	}

	/**
	 * Get the IP address of the user (from session ID)
	 */
	public String getUserIP(String sessionID) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		// Taken from the session ID's encoding, not from the cached user.
		return (new UniqueId(sessionID)).getIP();
	}

	/**
	 * Get the username of this user
	 */
	public String getUserName(String sessionID) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		User user = null;
		try {
			user = userCache.get(new UniqueId(sessionID));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// just return null
		}
		if (user != null)
			return user.username;
		throw new PTException("Cannot find session " + sessionID);
	}

	/**
	 * Initialize - loads and configures the agent validator.
	 */
	public void init() throws ConfigServerException {
		super.init();
		// load the agentvalidator
		try {
			// A null configuration leaves the validator unset; later permission calls then fail
			// until configUpdated loads one.
			Properties props = getConfiguration();
			if (props == null) {
				Logger.warn(loggerName, "SCAGENT20009", getName()
						+ " Unable to get configuration from config server. Either configuration name " + getName()
						+ " is incorrect or config server is not responding... Action: check name or config server state");
				return;
			}
			// With no agentvalidator property the method returns here, skipping the
			// default-validator fallback below.
			String name = props.getProperty("agentvalidator");
			if (name == null)
				return;
			Class cls = Class.forName(name);
			agentValidator = (IAgentValidator) cls.newInstance();
		} catch (Throwable t) {
			// config or classpath error
			try {
				Logger.warn(loggerName, "SCAGENT20010", getName() + " Unable to find IAgentValidator implementation configuration, using default", t);
				// Any failure above, including a missing class or a failed cast, falls back to
				// DefaultValidator.
				Class cls = Class.forName("dk.melnovex.security.passticket.DefaultValidator");
				agentValidator = (IAgentValidator) cls.newInstance();
			} catch (Throwable te) {
				Logger.error(loggerName, "SCAGENT10018",
						"Configuration or classpath error, see exception for details",
						"Cannot load default implementation of validator either, something is seriously wrong", te);
				System.err.println("Cannot load any AgentValidator plugins - exiting");
				te.printStackTrace();
				// Without any validator the process is ended, since every permission method
				// depends on one.
				System.exit(1);
			}
		}

		try {
			// A second configuration fetch; if it fails the validator keeps its defaults and the
			// error is only logged.
			agentValidator.setConfiguration(getConfiguration());
		} catch (ConfigurationException e) {
			Logger.error(loggerName, "SCAGENT10006", "Cannot get configuration for this server, probably network error, or config server not started", "Unable to set Agent Validator configuration", e);
		}
	}

	/**
	 * Is this user an internal user
	 */
	public boolean isInternalUser(String sessionID) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		User user = null;
		try {
			// Requires a logged-on session, like getCustomerID.
			user = userCache.get(new UniqueId(sessionID));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// just return null
		}
		if (user != null) {
			if (!user.isLoggedOn)
				throw new PTException("The user is not logged in");
			return user.isInternalUser;
		}
		throw new PTException("Cannot find session " + sessionID);
	}

	/**
	 * Checks if the user is currently logged on - i.e. has logged on
	 */
	public boolean isLoggedOn(String sessionID) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		User user = null;
		try {
			user = userCache.get(new UniqueId(sessionID));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// just return null
		}
		if (user != null)
			return user.isLoggedOn;
		throw new PTException("Cannot find session " + sessionID);
	}

	/**
	 * Determines to what level we know who this user is.
	 *
	 * @return the authentication level of the user
	 */
	public int getAuthenticationLevel(String sessionID) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		User user = null;
		try {
			// Only the cached user's value is read; the session need not be logged on.
			user = userCache.get(new UniqueId(sessionID));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// just return null
		}
		if (user != null)
			return user.authenticationLevel;
		throw new PTException("Cannot find session " + sessionID);
	}

	/**
	 * What method was used for authentication
	 *
	 * @return the authentication method of the user
	 */
	public int getAuthenticationMethod(String sessionID) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		User user = null;
		try {
			user = userCache.get(new UniqueId(sessionID));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// just return null
		}
		if (user != null)
			return user.authenticationMethod;
		throw new PTException("Cannot find session " + sessionID);
	}

	/**
	 * Check if this is a known session
	 */
	public boolean isValid(String sessionID) {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		User user = null;
		try {
			user = userCache.get(new UniqueId(sessionID));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// just return null
		}
		// A malformed ID throws rather than returning false; any lookup failure returns false.
		return (user != null);
	}

	/**
	 * Logoff a user. This is to be called when the user explicitly wishes to
	 * logoff.
	 */
	public void logoff(String sessionID) throws PTException {
		long t1 = System.currentTimeMillis();
		usiDebug(true, sessionID, "logoff", "");
		try {
			if (!UniqueId.isProperSessionID(sessionID))
				throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP " + "session ID");
			// The cache entry is dropped first so no reader keeps seeing the logged-on user while
			// the command is in flight.
			userCache.remove(new UniqueId(sessionID));
			LogoffCommand cmd = new LogoffCommand(sessionID);
			try {
				getPeer(sessionID).sendAndWait(cmd);
			} catch (IOException e) {
				throw new PTException(e.toString());
			}

			// Listeners run only after the server has replied; a send failure throws before they
			// are reached, though the cache entry is already gone.
			if (listeners.size() > 0) {
				Enumeration e = listeners.elements();
				while (e.hasMoreElements()) {
					PTListener l = (PTListener) e.nextElement();
					l.userLoggedOff(sessionID);
				}
			}
		} finally {
			getStatistics().getTimer("Agent.logoff").add(System.currentTimeMillis() - t1);
			usiDebug(false, sessionID, "logoff", "");
		}
	}

	/**
	 * As {@link #logon(String, int, String, Object, Object)} without a new
	 * password.
	 */
	public void logon(String sessionId, int authType, String user, Object credentials) throws PTException {
		logon(sessionId, authType, user, credentials, null);
	}

	/**
	 * As {@link #logon(String, int, String, Object)} except the user's name is
	 * not supplied.
	 */
	public void logon(String sessionId, int authType, Object credentials) throws PTException {
		logon(sessionId, authType, "", credentials, null);
	}

        /**
         * A hashed password with a per user salt is cached with the session. If a 
         * user logs on with the same username & password again the session
         * already created is used. If the password is different a new session is made.
         */
        private LruCache<String, UserIdPwSessionEntry> pwUIdUserSessionCache;
        /**
         * Keyed by user name; one salt per user, kept until a reconnect clears the map.
         */
        private ConcurrentHashMap<String, byte[]> pwUIdUserSessionSaltMap;
        
        /**
         * Reuses one session per user name and password: the password is hashed with the user's
         * salt and compared with the hash stored next to the cached session. A match whose session
         * is still valid and logged on returns that session ID; any mismatch, expiry or cache miss
         * creates a new session, logs on with the user-id/password auth type and caches the new
         * hash and session. The password must be a String, since it is cast for hashing.
         */
        @Override
	public String logonWithPWUIDCache(String userName, Object password) throws PTException {
            String sessionId = null;
            Logger.debug(loggerName, "SCAGENT40022", getName() + " In logonWithCache. User: " + userName);
            byte[] salt = pwUIdUserSessionSaltMap.get(userName);
            Logger.debug(loggerName, "SCAGENT40022", getName() + " Trying to get salt from map, User: " + userName + ", SALT: " + (salt==null?salt:new String(salt)));
            // The first call for a user name creates and stores a salt; later calls reuse it so
            // equal passwords give equal hashes.
            if(salt == null){
                salt = createSalt();
                pwUIdUserSessionSaltMap.put(userName, salt);
            }
            // Hash the password before storing it in the Map
            String hashedPw = createPWHash((String)password, salt);
            UserIdPwSessionEntry userEntry = null;
            try{
                int sessionCacheSize = pwUIdUserSessionCache.size();
                Logger.debug(loggerName, "SCAGENT40022", getName() + " sessionCacheSize: " + sessionCacheSize);
                userEntry = pwUIdUserSessionCache.get(userName);
            } catch(java.lang.reflect.InvocationTargetException e){
                Logger.warn(loggerName,"SCAGENT40022", getName() + " InvocationTargetException when trying to get session from cahe for user: " + userName, e);
            }
            boolean createNewSession = false;
            // Check if we have session
            if(userEntry != null){
                // use equals to compare not ==
                String hashedCachedPW = userEntry.hashedPW;
                Logger.debug(loggerName, "SCAGENT40022", getName() + " Found session in cache, sessionId: " +  userEntry.sessionToken + ", user: " + userName);
                // Hashes are compared with equals; the stored value is a String built from digest
                // bytes.
                if(hashedCachedPW.equals(hashedPw)){
                    sessionId = userEntry.sessionToken;
                    // isLoggedOn is reached only when isValid is true, so it is not asked about an
                    // unknown session and does not throw for one.
                    boolean isValid = sessionId != null && isValid(sessionId);
                    boolean isLoggedOn = isValid && isLoggedOn(sessionId);
                    Logger.debug(loggerName, "SCAGENT40022", "Session: " + sessionId + ", loggedOn: " + isLoggedOn + ", vallid: " + isValid);
                    if(sessionId == null || !isValid || !isLoggedOn) {
                        pwUIdUserSessionCache.remove(userName);
                        createNewSession = true;
                    }
                } else {
                    // if the password is different then remove the session from cache.
                    // since the user if valid should be trying to logon again 
                    Logger.debug(loggerName, "SCAGENT40022", getName() + " Hashed PW's DIDN'T match.");
                    // A different password drops the cached session entry; the old session itself
                    // is left on the server.
                    pwUIdUserSessionCache.remove(userName);
                    createNewSession = true;
                }
            } else {
                Logger.debug(loggerName, "SCAGENT40022", getName() + " Session NOT found in cache, user: " + userName);
                createNewSession = true;
            }
            if(createNewSession){
                Logger.debug(loggerName, "SCAGENT40022", getName() + " Creating new Session.");
                sessionId = newSession(null);
                Logger.debug(loggerName, "SCAGENT40022", getName() + " Calling logon, sessionId: " +  sessionId + ", user: " + userName);
                // If logon throws, nothing is cached for this user name, but the session created
                // on the line above remains.
                logon(sessionId, AuthTypes.AUTHTYPE_MAERSK_UIDPW, userName, password, null);
                // Add to session cache
                Logger.debug(loggerName, "SCAGENT40022", getName() + " Caching session, sessionId: " +  sessionId + ", user: " + userName);
                // The hash of the password just used replaces any earlier entry for this user
                // name.
                pwUIdUserSessionCache.put(userName, new UserIdPwSessionEntry(hashedPw, sessionId));
            }
            return sessionId;
        }

	private void usiDebug(boolean entry, String sessionId, String method, String msg) {
		// Tracing is switched on by the usi.debug system property and writes to standard output,
		// entry marked ">>>" and exit "<<<".
		if (Boolean.getBoolean("usi.debug"))
			System.out.println(System.currentTimeMillis() + " " + (sessionId != null ? sessionId : "") + " "
					+ (entry ? ">>>" : "<<<") + method + "(" + getName() + ") " + (msg != null ? msg : ""));
	}

	/**
	 * Logon a user. This will change the session to be an identified user.
	 * The session is removed from the cache and the user returned by the
	 * session controller is cached. If the logon fails a PTException is
	 * thrown.
	 *
	 * @param authenticationType the authentication type to use
	 * @param user the user id
	 * @param credentials Most times a password, but may also be other
	 *  credential objects.
	 * @param newPassword Used to change a users password at logon. (May not
	 *  be used by all business backends).
	 * @param profileName Login profile to use, or null for a regular logon.
	 */
	public void logon(String sessionId, int authenticationType, String user, Object credentials, Object newPassword,
			String profileName)
			throws PTException {
		long t1 = System.currentTimeMillis();
		// user must not be null: its toString is called before any check here and again in
		// finally.
		usiDebug(true, sessionId, "logon", user.toString());
		try {
			if (!UniqueId.isProperSessionID(sessionId))
				throw new IllegalArgumentException("Session ID [" + sessionId + "] is not a valid PP session ID");
			if (credentials == null)
				throw new IllegalArgumentException("credentials is null");

			// The session must already be known; isValid also loads it into the cache, and the
			// next line drops it so the server's post-logon user takes its place.
			if (!isValid(sessionId))
				throw new PTException("Session " + sessionId + " does not exist, cannot logon");
			userCache.remove(new UniqueId(sessionId));
			LogonCommand cmd = new LogonCommand(sessionId, authenticationType, user, credentials, newPassword, profileName);
			if (Logger.isDebugEnabled(loggerName))
				Logger.debug(loggerName, "SCAGENT40008", getName() + " User before logon: " + user);
			try {
				cmd = (LogonCommand) getPeer(sessionId).sendAndWait(cmd);
			} catch (Throwable e) {
				throw new PTException(e.toString());
			}
			if (Logger.isDebugEnabled(loggerName))
				Logger.debug(loggerName, "SCAGENT40009", getName() + " User after logon: " + cmd.user);
			// The returned user is cached before any error check, so even a failed logon leaves
			// the server's current view of the session in the cache.
			userCache.put(new UniqueId(sessionId), cmd.user);

			if (cmd.exception != null)
				throw cmd.exception;

			// A reply without an exception still counts as failure unless the returned user is
			// logged on.
			if (cmd.user == null || !cmd.user.isLoggedOn)
				throw new PTException("Unable to logon - probably because userid or password is invalid");

			// Listeners hear about a logon only after all checks above have passed.
			if (listeners.size() > 0) {
				Enumeration e = listeners.elements();
				while (e.hasMoreElements()) {
					PTListener l = (PTListener) e.nextElement();
					l.userLoggedOn(sessionId);
				}
			}
		} finally {
			getStatistics().getTimer("Agent.logon").add(System.currentTimeMillis() - t1);
			usiDebug(false, sessionId, "logon", user.toString());
		}
	}

	/**
	 * Simple logon method with only password based authentication, using the
	 * default authentication type of the agent validator.
	 */
	public void logon(String sessionID, String user, String password) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		// Passes a null new password to the four-argument String form.
		logon(sessionID, user, password, null);
	}

	/**
	 * Allows the user to change the password during a logon.
	 *
	 * @param newPassword Used to change a users password at logon. (May not
	 *  be used by all business backends).
	 */
	public void logon(String sessionID, String user, String password, String newPassword) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		// Uses the validator's default authentication type, so the validator must be loaded before
		// this is called.
		logon(sessionID, agentValidator.getDefaultAuthType(), user, password, newPassword);
	}

	/**
	 * As {@link #logon(String, int, String, Object, Object, String)} without a
	 * login profile.
	 */
	public void logon(String sessionId, int authenticationType, String user, Object credentials, Object newPassword)
			throws PTException {
		logon(sessionId, authenticationType, user, credentials, newPassword, null);
	}

	/**
	 * Adds to the metric numbers known by the PTAgent and refreshed in the UI
	 */
	public void measureStatistics(String name, long time) {
		getStatistics().getTimer(name).add(time);
	}

	/**
	 * Create a session for a client who does not yet have one.
	 *
	 * @return the sessionID
	 */
	public String newSession(String clientIP) throws PTException {
		// The overloads below fill in defaults: no requested or old session, segment 0 and, unless
		// given, defaultClusterId.
		return newSession(clientIP, null, null, (short) 0);
	}

	/**
	 * Create a session for a client, passing on the session ID of his previous
	 * session.
	 *
	 * @return the sessionID
	 */
	public String newSession(String clientIP, String oldSessionID) throws PTException {
		return newSession(clientIP, null, oldSessionID, (short) 0);
	}

	/**
	 * Create a session for a client, passing on the session ID of his previous
	 * session.
	 *
	 * @return the sessionID
	 */
	public String newSession(String clientIP, String requestedSessionID, String oldSessionID) throws PTException {
		return newSession(clientIP, requestedSessionID, oldSessionID, (short) 0);
	}

	/**
	 * Targets the given cluster with segment 0 and no requested or old session ID.
	 */
	public String newSession(String clientIP, short clusterId) throws PTException {
		return newSession(clientIP, null, null, (short) 0, clusterId);
	}

	public String newSession(String clientIP, String requestedSessionID, String oldSessionID, short segmentId)
			throws PTException {
		// Uses defaultClusterId, so this fails with PTException until configuration has set it.
		return newSession(clientIP, requestedSessionID, oldSessionID, segmentId, defaultClusterId);
	}

	public String newSession(String clientIP, String requestedSessionID, String oldSessionID, short segmentId,
			short clusterId) throws PTException {
			usiDebug(true, requestedSessionID, "newSession", clientIP);
		long t1 = System.currentTimeMillis();
		try {
			// The message is built only when info logging is on and written only when debug
			// logging is also on.
			if (Logger.isInfoEnabled(loggerName)) {
				StringBuffer sb = new StringBuffer(200);
				sb.append(getName()).append(" Creating new session for client ").append(clientIP);
				if (oldSessionID != null)
					sb.append(", old session ID: ").append(oldSessionID);
				if (Logger.isDebugEnabled(loggerName))
					Logger.debug(loggerName,"SCAGENT40025", sb.toString());
			}
			CreateSessionCommand cmd = new CreateSessionCommand(clientIP, requestedSessionID, oldSessionID, segmentId);
			try {
				// A new session has no ID to route by yet, so the cluster comes from the argument.
				cmd = (CreateSessionCommand) getPeer(clusterId).sendAndWait(cmd);
			} catch (IOException e) {
				Logger.error(loggerName, "SCAGENT10007", "Session Controller Agent cannot create new session, probably network error, or server was not started", "Error waiting for reply from Session Controller", e);
				throw new PTException(e.toString());
			}

			if (cmd.exception != null)
				throw cmd.exception;

			String sessionID = cmd.sessionID;
			// A reply with neither an exception nor a session ID is still a failure.
			if (sessionID == null)
				throw new PTException("Could not create session, check server log");

			if (Logger.isDebugEnabled(loggerName))
				Logger.debug(loggerName, "SCAGENT40010", getName() + " Created session " + sessionID);

			// The new user is cached at once, so calls that follow creation are answered without
			// another fetch.
			userCache.put(new UniqueId(sessionID), cmd.user);

			if (listeners.size() > 0) {
				Enumeration e = listeners.elements();
				while (e.hasMoreElements()) {
					PTListener l = (PTListener) e.nextElement();
					l.sessionCreated(sessionID);
				}
			}

			return sessionID;

		} finally {
			usiDebug(false, requestedSessionID, "newSession", clientIP);
			getStatistics().getTimer("Agent.newSession").add(System.currentTimeMillis() - t1);
		}
	}

	/**
	 * Opens a plain TCP socket to the given host and port.
	 */
	protected Socket createSocket(String name, int port) throws IOException {
		return new Socket(name, port);
	}

	/**
	 * Called from the server when a session changed. This has the effect that
	 * the next call to getUserObject will fetch the Userobject from the server.
	 * Listeners are notified according to the reason.
	 *
	 * @param reason
	 *           -- One of the following
	 *           <UL>
	 *           <LI> 1 - user logged off
	 *           <LI> 2 - user logged on
	 *           <LI> 4 - session removed
	 *           <LI> 5 - session expired
	 *           <LI> 6 - session created
	 *           </ul>
	 */
	public void removeCacheEntry(String sessionID, int reason) {
		usiDebug(true, sessionID, "removeCacheEntry", "reason code:" + reason);
		if (sessionID == null)
			throw new IllegalArgumentException("sessionID == null");
		if (Logger.isDebugEnabled(loggerName))
			Logger.debug(loggerName, "SCAGENT40012", getName() + " Removing session " + sessionID + " from cache - reason: " + reason);
		// Only the cache entry is removed; the next access fetches the session from the server
		// through getObject.
		userCache.remove(new UniqueId(sessionID));
			usiDebug(false, sessionID, "removeCacheEntry.removedSession", "reason code:" + reason);

		if (listeners.size() > 0) {
			Enumeration e = listeners.elements();
			while (e.hasMoreElements()) {
				PTListener l = (PTListener) e.nextElement();
				// Reasons not listed here still evict the entry but notify no listener; removal
				// and time-out both call sessionRemoved, with true only for time-out.
				switch (reason) {
					case FlushCacheEntryCommand.REASON_LOGOFF:
						l.userLoggedOff(sessionID);
						break;
					case FlushCacheEntryCommand.REASON_LOGON:
						l.userLoggedOn(sessionID);
						break;
					case FlushCacheEntryCommand.REASON_SESSIONCREATED:
						l.sessionCreated(sessionID);
						break;
					case FlushCacheEntryCommand.REASON_SESSIONREMOVED:
						l.sessionRemoved(sessionID, false);
						break;
					case FlushCacheEntryCommand.REASON_SESSIONTIMEDOUT:
						l.sessionRemoved(sessionID, true);
						break;
				}
			}
		}
			usiDebug(false, sessionID, "removeCacheEntry", "reason code:" + reason);
	}

	/**
	 * Removes one occurrence of the listener; an unregistered listener is ignored.
	 */
	public void removePTListener(PTListener listener) {
		listeners.removeElement(listener);
	}

	/**
	 * Removes a session from the session controller. Use removeSession, not
	 * calling logoff, whenever the user does not explicitly call logoff but
	 * just leaves the session.
	 */
	public void removeSession(String sessionID) throws PTException {
		long t1 = System.currentTimeMillis();
		usiDebug(true, sessionID, "removeSession", "");
		try {
			if (!UniqueId.isProperSessionID(sessionID))
				throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP " + "session ID");
			userCache.remove(new UniqueId(sessionID));
			RemoveSessionCommand cmd = new RemoveSessionCommand(sessionID);
			try {
				// send does not wait for a reply, so listeners are told of the removal without any
				// confirmation from the server.
				getPeer(sessionID).send(cmd);
			} catch (IOException e) {
				throw new PTException(e.toString());
			}
			if (listeners.size() > 0) {
				Enumeration e = listeners.elements();
				while (e.hasMoreElements()) {
					PTListener l = (PTListener) e.nextElement();
					l.sessionRemoved(sessionID, false);
				}
			}
		} finally {
			getStatistics().getTimer("Agent.removeSession").add(System.currentTimeMillis() - t1);
			usiDebug(false, sessionID, "removeSession", "");
		}
	}

	/**
	 * Intentionally empty.
	 */
	public void run() {
	}

	/**
	 * Adds the key and its value to the user state
	 */
	public void setStateVariable(String sessionID, String key, String value, boolean persistent) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		// Evicted before sending so the next read loads the updated state from the server; the
		// command's reply is not inspected.
		userCache.remove(new UniqueId(sessionID));
		ModifyStateCommand cmd = new ModifyStateCommand(sessionID, key, value, persistent);
		if (Logger.isDebugEnabled(loggerName))
			Logger.debug(loggerName, "SCAGENT40014", getName() + " Modifying user state - key: " + key);
		try {
			getPeer(sessionID).sendAndWait(cmd);
		} catch (IOException e) {
			Logger.error(loggerName, "SCAGENT10010", "Error communicating with Session Controller, probably network error", "Got exception sending ModifyStateCommand", e);
			throw new PTException(e.toString());
		}
	}

	/**
	 * Start the agent and its peer connections.
	 */
	public ManagedService start() {
		// A second start while running returns at once; peers are started only after the base
		// service has started.
		if (!isStopped())
			return this;
		if (Logger.isDebugEnabled(loggerName))
			Logger.debug(loggerName, "SCAGENT40015", getName() + " PTAgent starting");

		super.start();

			// Peers from the configuration are started under the peers lock so a concurrent
			// rebuild cannot change the table during the loop.
			synchronized (peers) {
				Enumeration e = peers.elements();
				while (e.hasMoreElements()) {
					PeerClient peer = (PeerClient) e.nextElement();
					peer.start();
				}
			}

		if (Logger.isDebugEnabled(loggerName))
			Logger.debug(loggerName, "SCAGENT40016", getName() + " PTAgent start done");
		setStarted();
		return this;
	}

	/**
	 * Stop the agent and its peer connections.
	 */
	public ManagedService stop() {
		Logger.warn(loggerName, "SCAGENT20011", "PTAgent service stopping");
		// The warning is logged even when the agent is not running, before this guard returns.
		if (!isRunning())
			return this;
		super.stop();
			synchronized (peers) {
				Enumeration e = peers.elements();
				while (e.hasMoreElements()) {
					PeerClient peer = (PeerClient) e.nextElement();
					// Peers are stopped, not closed, so start can resume the same connections.
					peer.stop();
				}
			}
		setStopped();
		return this;
	}

	/**
	 * Checks if a session is member of a certain group.
	 */
	public boolean isMemberOfGroup(String sessionID, String group) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		User user = null;
		try {
			user = userCache.get(new UniqueId(sessionID));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// just return null
		}
		if (user == null)
			throw new PTException("Cannot find session " + sessionID);
		// Only a known session reaches the validator; an unknown one throws PTException.
		return agentValidator.isMemberOfGroup(user, group, sessionID);
	}

	/**
	 * Checks if the user has specified access to the URL.
	 */
	public boolean isURLAllowed(String sessionID, String identifier, String url) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		User user = null;
		try {
			user = userCache.get(new UniqueId(sessionID));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// just return null
		}
		if (user == null)
			throw new PTException("Cannot find session " + sessionID);
		// The identifier is passed through to the validator together with the cached user.
		return agentValidator.isURLAllowed(user, identifier, url, sessionID);
	}

	/**
	 * Returns an array with the protected urls.
	 */
	public URLEntry[] getProtectedURLs(String identifier) throws PTException {
		// A null first argument asks for all protected URLs; a transport failure returns null, a
		// missing list throws.
		GetUrlCommand cmd = new GetUrlCommand(null, identifier);
		try {
			cmd = (GetUrlCommand) getPeer().sendAndWait(cmd);
		} catch (IOException e) {
			Logger.warn(loggerName, "SCAGENT20012", "Unable to get list of protected URLs from server", e);
			return null;
		}
		if (cmd.exception != null)
			throw cmd.exception;
		if (cmd.urlEntries == null)
			throw new PTException("No protected URLs available");
		URLEntry[] ue = new URLEntry[cmd.urlEntries.size()];
		cmd.urlEntries.copyInto(ue);
		return ue;
	}

	/**
	 * Confirms an authentication command with signed input
	 */
	public boolean confirm(String sessionID, int authType, String signtext, Object credentials) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		User user = null;
		try {
			user = userCache.get(new UniqueId(sessionID));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// just return null
		}
		// The session must be known locally before the confirmation is sent to its cluster.
		if (user == null)
			throw new PTException("Cannot find session " + sessionID);

		ConfirmCommand cmd = new ConfirmCommand(sessionID, authType, signtext, credentials);
		try {
			cmd = (ConfirmCommand) getPeer(sessionID).sendAndWait(cmd);
		} catch (IOException e) {
			Logger.error(loggerName,"SCAGENT10012", "Error communicating with Session Controller, possibly network error or timeout", "Error waiting for reply from Session Controller", e);
			throw new PTException(e.toString());
		}
		if (cmd.exception != null)
			throw cmd.exception;
		// The server's verdict; a server-side exception is rethrown instead.
		return cmd.isOK;
	}

	/**
	 * As {@link #confirm(String, int, String, Object)} but without signed
	 * info.
	 */
	public boolean confirm(String sessionID, int authType, Object credentials) throws PTException {
		// Passes an empty sign text, not null.
		return confirm(sessionID, authType, "", credentials);
	}                       

	/**
	 * Given a sessionID return back a session cookie encrypted for the given
	 * URL.
	 */
	public String getEncryptedSessionCookie(String sessionID, String url, String sourceName, String targetName) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		User user = null;
		try {
			user = userCache.get(new UniqueId(sessionID));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// just return null
		}
		if (user == null)
			throw new PTException("Cannot find session " + sessionID);
		// The session is checked locally first; the cookie itself is produced by the session
		// controller.
		SecureDataExchangeCommand cmd = new SecureDataExchangeCommand(sessionID, url, sourceName, targetName);
		try {
			cmd = (SecureDataExchangeCommand) getPeer(sessionID).sendAndWait(cmd);
		} catch (IOException e) {
			Logger.error(loggerName,"SCAGENT10013", "Error communicating with Session Controller, possibly network error or timeout", "Error waiting for reply from Session Controller", e);
			throw new PTException(e.toString());
		}
		if (cmd.exception != null)
			throw cmd.exception;
		return cmd.result;
	}

	/**
	 * Decrypt and return the data inside a encrypted session cookie
	 */
	public DataExchangeCookie decryptEncryptedSessionCookie(String cookie, String sourceName, String targetName)
			throws PTException {
		// The false flag and the cookie select decryption; with no session ID to route by, the
		// default cluster is used.
		SecureDataExchangeCommand cmd = new SecureDataExchangeCommand(false, cookie, "", sourceName, targetName);
		try {
			cmd = (SecureDataExchangeCommand) getPeer().sendAndWait(cmd);
		} catch (IOException e) {
			Logger.error(loggerName,"SCAGENT10014", "Error communicating with Session Controller, possibly network error or timeout", "Error waiting for reply from Session Controller", e);
			throw new PTException(e.toString());
		}
		if (cmd.exception != null)
			throw cmd.exception;
		return cmd.cookie;
	}

	/**
	 * We have a transactionlog in the Session Controller - this method sends
	 * data there.
	 */
	public void logToTransactionLog(String sessionID, String context, String text, boolean signed) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		User user = null;
		try {
			user = userCache.get(new UniqueId(sessionID));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// just return null
		}
		if (user == null)
			throw new PTException("Cannot find session " + sessionID);
		// Anonymous sessions are refused and the stack is logged through a new Throwable to show
		// which caller tried.
		if (!user.isLoggedOn) {
			Logger.error(loggerName,"SCAGENT10015", "Application error", "Application tried to use transaction log for anonymous session", new Throwable());
			throw new PTException("Transaction logs are only available for identified users");
		}
		TransactionLogCommand cmd = new TransactionLogCommand(sessionID, context, text, signed);
		try {
			// One-way send: no reply is awaited, so a rejection by the server is not seen here.
			getPeer(sessionID).send(cmd);
		} catch (IOException e) {
			Logger.error(loggerName,"SCAGENT10016", "Error sending data to Session Controller, probably network error", "Error sending command to server", e);
			throw new PTException(e.toString());
		}
	}

	/**
	 * Returns back all properties and data present on the server in a
	 * RemoteServiceInfo object.
	 */
	public RemoteServiceInfo getServiceInfoDetails() {
		RemoteServiceInfo rsi = super.getServiceInfoDetails();
		// The base details are extended with this agent's cache sizes, connection states and
		// listeners.
		rsi.getProps().putAll(getServiceData());
		return rsi;
	}

	/**
	 * Returns data from the server as a properties map. Typically to support the above
	 * getServiceInfoDetails method.
	 */
	public Properties getServiceData() {

		Properties data = new Properties();

		data.setProperty("server.data.updated", new Date(System.currentTimeMillis()).toString());
		data.setProperty("server.data.usercache.size", Integer.toString(userCache.size()));
		data.setProperty("server.data.groupcache.size", Integer.toString(groupCache.size()));
		data.setProperty("server.data.aclcache.size", Integer.toString(aclCache.size()));
		data.setProperty("server.data.impersonationsessioncache.size", Integer.toString(impersonationCache.size()));
                data.setProperty("server.data.pwuisusersessioncache.size", Integer.toString(pwUIdUserSessionCache.size()));
		// Key per cluster, for example server.connection.pts.3 set to "connected" or
		// "disconnected".
		synchronized (peers) {
			Enumeration e = peers.keys();
			while (e.hasMoreElements()) {
				Short clusterId = (Short) e.nextElement();
				PeerClient peer = (PeerClient) peers.get(clusterId);
				data.setProperty("server.connection.pts." + clusterId, peer.isConnected() ? "connected" : "disconnected");
			}
		}

		data.setProperty("server.data.listeners", Integer.toString(listeners.size()));
		// Listeners are listed by index using their toString text.
		for (int i=0; i<listeners.size(); i++) {
			String listener = listeners.elementAt(i).toString();
			data.setProperty("server.data.listener."+i, listener);
		}

		return data;
	}

	/**
	 * HTML menu of the status actions handled in getStatusText; each link is built by getAction
	 * with a name, a label and what look like a permission and an access mode.
	 */
	public String getStatusMenu() {
		StringBuffer sb = new StringBuffer();
		sb.append("<p><b>" + getAction("metrics", "Metrics", "agent.metrics", "read"));
		sb.append(" | " + getAction("agentdetails", "Agent details", "agent.details", "read"));
		sb.append(" | " + getAction("sessioncontrollerconnection", "Session controller connections", "agent.sessioncontrollerconnection", "read"));
		sb.append(" | " + getAction("accesscontrol", "Access Control", "agent.accesscontrol", "read"));
		sb.append(" | " + getAction("threads", "JVM Threads", "agent.threads", "read"));
		sb.append("</b></p>");
		return sb.toString();
	}

	/**
	 * Sub-menu shown on the access-control pages; the two reset actions clear caches in
	 * getStatusText.
	 */
	public String getStatusMenuSubAccessControl() {
		StringBuffer sb = new StringBuffer();
		sb.append("<p><b>" + "| " + getAction("showaclentries", "Refresh", "agent.showaclentries", "read"));
		sb.append(" | " + getAction("resetaclcache", "Reset ACL cache", "agent.resetaclcache", "execute"));
		sb.append(" | " + getAction("resetsessioncache", "Reset session cache", "agent.resetsessioncache", "execute"));
		sb.append(" |</b></p>");
		return sb.toString();

	}
	/**
	 * Renders the menu followed by the section for the action. A provider registered for the
	 * action name replaces every built-in section; an unknown action yields just the menu.
	 */
	public String getStatusText(String action) {

		StringBuffer sb = new StringBuffer();

		sb.append(getStatusMenu());

		IStatusTextProvider provider = (IStatusTextProvider) specificStatusTextProviders.get(action);
		if (provider != null) {
			sb.append(provider.getStatusText());
			return sb.toString();
		}

		// Every registered general provider adds its text; none gives a fixed message.
		if (action.equals("agentdetails")) {
			ListValues lv = new ListValues("Agent details");
			if (statusTextProviders.size() == 0)
				lv.addElement("No agent specific information available for this agent");
			else {
				Enumeration elems = statusTextProviders.elements();
				while (elems.hasMoreElements()) {
					provider = (IStatusTextProvider) elems.nextElement();
					lv.addElement(provider.getStatusText());
				}
			}
			sb.append(lv.toHtml());
		}

		if (action.equals("accesscontrol")) {
			ListValues l = new ListValues("Access control information");
			l.addElement(getStatusMenuSubAccessControl());
			// The validator's text is added only when it is not null.
			String agentValidatorStatus = agentValidator.getStatusText();
			if(agentValidatorStatus != null) l.addElement(agentValidatorStatus);
			sb.append(l.toHtml());
		}

		if (action.equals("metrics")) {
			ListNameValuePairs l = new ListNameValuePairs("Metrics");
			l.setProperty("Use ACL and group cache", String.valueOf(useAclAndGroupCache));
			l.setProperty("Use Session cache", String.valueOf(useSessionCache));

			l.setProperty("ACL cache size", Integer.toString(aclCache.size()));
			l.setProperty("Session cache size", Integer.toString(userCache.size()));
			l.setProperty("Group cache size", Integer.toString(groupCache.size()));
			l.setProperty("Impersonation session cache size", Integer.toString(impersonationCache.size()));
                        l.setProperty("Password UserId session cache size", Integer.toString(pwUIdUserSessionCache.size()));
                        l.setProperty("Password UserID Salt cache size", Integer.toString(pwUIdUserSessionSaltMap.size()));
			sb.append(l.toHtml());
		}

		if (action.equals("sessioncontrollerconnection")) {
			ListValues lv = new ListValues("Session controller connection status");
			synchronized (peers) {
				Enumeration e = peers.keys();
				while (e.hasMoreElements()) {
					Short clusterId = (Short) e.nextElement();
					PeerClient peer = (PeerClient) peers.get(clusterId);
					lv.addElement(peer.getStatusText());
				}
			}
			sb.append(lv.toHtml());
		}

		if (action.equals("threads")) {
			ListValues lv = new ListValues("Threads running in this JVM (total: " + ListAllRunningThreads.getThreadCount() + ")");
			lv.addElement(ListAllRunningThreads.toHtml());
			sb.append(lv.toHtml());
		}
		
		if (action.equals("showaclentries")) {
			ListValues l = new ListValues("ACL entries");
			l.addElement(getStatusMenuSubAccessControl());
			l.addElement(getAclEntriesStatusText());
			sb.append(l.toHtml());
		} else if (action.equals("resetaclcache")) {
			aclCache.clear();
			groupCache.clear();
			return getStatusText("showaclentries");
		} else if (action.equals("resetsessioncache")) {
			userCache.clear();
			impersonationCache.clear();
                        pwUIdUserSessionCache.clear();
			return getStatusText("showaclentries");
		}
		return sb.toString();
	}

	/**
	 * The default status page is the metrics view.
	 */
	public String getStatusText() {
		return getStatusText("metrics");
	}

	/**
	 * Lists existing ACLs with their permissions and members, then the keys recorded as absent.
	 * Both sections are rendered only when the cache holds at least one object.
	 */
	private String getAclEntriesStatusText() {
		StringBuffer sb = new StringBuffer(8192);
		Object[] acls = aclCache.getAllObjects();
		if (acls.length > 0) {
			sb.append("<p><b>ACL Entries</b><pre>\n");

			for (int i = 0; i < acls.length; i++) {
				AclCacheEntry entry = (AclCacheEntry) acls[i];
				// Negative entries are skipped here and listed in the second section.
				if (!entry.exists) continue;
				ACLEntry ae = entry.entry;
				sb.append("<b>").append(htmlEncode(ae.getName())).append("</b>\n");
				Vector permissions = ae.getPermissions();
				for (int n = 0; n < permissions.size(); n++) {
					PermissionEntry pe = (PermissionEntry) permissions.elementAt(n);
					sb.append("  ").append(pe.getName()).append("\n");
					String[] members = pe.getMembers();
					for (int x = 0; x < members.length; x++)
						sb.append("    ").append(members[x]).append("\n");
					sb.append("\n");
				}
				sb.append("\n");
			}
			sb.append("</pre>Non-existing ACLs<pre>\n");
			java.util.Set<String> elems = aclCache.keys();
			for (String key : elems) {
				AclCacheEntry entry = null;
				try {
					// Each key is read back through get to learn whether its entry is a negative
					// one.
					entry = aclCache.get(key);
				} catch (java.lang.reflect.InvocationTargetException e) {
					// old implementation returned null in this case
				}
				if ((entry == null) || (!entry.exists)) {
					sb.append(htmlEncode(key.toString()));
					sb.append("\n");
				}
			}
			sb.append("</pre>");
		}
		return sb.toString();
	}

	/**
	 * Logs a user off after a delay, unless the delayed logoff is cancelled.
	 */
	public void delayedLogoff(String sessionID) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		// Evicted before sending so the next read sees the server's delayed-logoff state.
		userCache.remove(new UniqueId(sessionID));
		// The true flag makes this a delayed logoff; unlike logoff, no listener is notified.
		LogoffCommand cmd = new LogoffCommand(sessionID, true);
		try {
			getPeer(sessionID).sendAndWait(cmd);
		} catch (IOException e) {
			throw new PTException(e.toString());
		}
	}

	/**
	 * Cancel a delayed logoff
	 */
	public void cancelDelayedLogoff(String sessionID) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		// Evicted so the cleared delayed-logoff state is fetched on the next read.
		userCache.remove(new UniqueId(sessionID));
		CancelLogoffCommand cmd = new CancelLogoffCommand(sessionID);
		try {
			getPeer(sessionID).sendAndWait(cmd);
		} catch (IOException e) {
			throw new PTException(e.toString());
		}
	}

	/**
	 * Determines if this user has requested a delayed logoff
	 */
	public boolean isDelayedLogoff(String sessionID) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		User user = null;
		try {
			user = userCache.get(new UniqueId(sessionID));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// just return null
		}
		if (user == null)
			throw new PTException("Cannot find session " + sessionID);
		// A positive delayedLogoffAt means a delayed logoff is pending; zero or less means none.
		return user.delayedLogoffAt > 0;
	}

	/**
	 * Intentionally empty.
	 */
	protected void peerCreated(Peer peer) {
	}

	public void addConfigListener(IConfigListener listener) {
		// Duplicates are ignored, so each listener gets one callback per update.
		if (!configListeners.contains(listener))
			configListeners.addElement(listener);
	}

	public void addStatusTextProvider(IStatusTextProvider provider) {
		if (!statusTextProviders.contains(provider))
			statusTextProviders.addElement(provider);
	}

	public void addSpecificStatusTextProvider(String name, IStatusTextProvider provider) {
		// A later registration for the same name replaces the earlier provider.
		specificStatusTextProviders.put(name, provider);
	}

	public void removeConfigListener(IConfigListener listener) {
		configListeners.removeElement(listener);
	}

	public void removeStatusTextProvider(IStatusTextProvider provider) {
		statusTextProviders.removeElement(provider);
	}

	/**
	 * Asks the session's cluster for a token. The cached user is replaced only when the server
	 * returns one; otherwise the session is left uncached until its next fetch.
	 */
	public String newToken(String sessionId, int authType, String token) throws PTException {
		if (!UniqueId.isProperSessionID(sessionId))
			throw new IllegalArgumentException("Session ID [" + sessionId + "] is not a valid PP session ID");
		if (!isValid(sessionId))
			throw new PTException("Session " + sessionId + " does not exist, cannot logon");
		NewTokenCommand cmd = new NewTokenCommand(sessionId, authType, token);
		try {
			userCache.remove(new UniqueId(sessionId));
			cmd = (NewTokenCommand) getPeer(sessionId).sendAndWait(cmd);
			if (cmd.user != null)
				userCache.put(new UniqueId(sessionId), cmd.user);
		} catch (Throwable e) {
			// Every failure, including unchecked ones, is reported as PTException.
			throw new PTException(e.toString());
		}
		if (cmd.exception != null)
			throw cmd.exception;
		return cmd.token;
	}

	/**
	 * A null token is passed through to the three-argument form.
	 */
	public String newToken(String sessionId, int authType) throws PTException {
		return newToken(sessionId, authType, null);
	}

	/**
	 * Escapes only '<' and '>', so "a<b" becomes "a&lt;b"; the buffer is presized to twice the
	 * input length.
	 */
	private String htmlEncode(String str) {
		StringBuffer sb = new StringBuffer(str.length() * 2);
		char[] ca = str.toCharArray();
		for (int i = 0; i < ca.length; i++) {
			if (ca[i] == '<')
				sb.append("&lt;");
			else if (ca[i] == '>')
				sb.append("&gt;");
			else
				sb.append(ca[i]);
		}
		return sb.toString();
	}

	public String[] getStateVariableKeys(String sessionID) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		User user = null;
		try {
			user = userCache.get(new UniqueId(sessionID));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// just return null
		}
		if (user != null) {
			if (user.stateVariables == null)
				return new String[0];
			// The array is sized from the table and filled from its key enumeration, with each key
			// turned into a String.
			String[] sa = new String[user.stateVariables.size()];
			Enumeration keys = user.stateVariables.keys();
			int ofs = 0;
			while (keys.hasMoreElements())
				sa[ofs++] = keys.nextElement().toString();
			return sa;
		}
		throw new PTException("Cannot find session " + sessionID);
	}

	public UserEntry[] getAvailableUsers(String wildcard, String groupName, String searchSpec, int maxReturns, String identifier, int authorizationType)
			throws PTException {
		GetAvailableUsersCommand cmd = new GetAvailableUsersCommand(wildcard, groupName, searchSpec, maxReturns, identifier, authorizationType);
		try {
			// The search goes to the default cluster; a transport failure returns null rather than
			// throwing.
			cmd = (GetAvailableUsersCommand) getPeer().sendAndWait(cmd);
		} catch (IOException e) {
			Logger.warn(loggerName, "SCAGENT20013", "Unable to group list from server", e);
			return null;
		}
		if (cmd.exception != null)
			throw cmd.exception;
		// The reply's list is copied into an array of the same size.
		UserEntry[] ue = new UserEntry[cmd.userEntries.size()];
		cmd.userEntries.copyInto(ue);
		return ue;
	}

	public Object getProxyFor(Class interfaceName) {
		// Each call on the returned proxy is handed to an ExtendedAgentInvocationHandler bound to
		// this agent and the requested interface.
		return Proxy.newProxyInstance(interfaceName.getClassLoader(), new Class[] { interfaceName },
				new ExtendedAgentInvocationHandler(this, interfaceName));
	}

	public Object getStateObject(String sessionID, String key) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		User user = null;
		try {
			user = userCache.get(new UniqueId(sessionID));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// just return null
		}
		// The lookup is done by the cached User; this method adds only the session checks.
		if (user != null)
			return user.getStateObject(key);
		throw new PTException("Cannot find session " + sessionID);
	}

	public void setStateObject(String sessionID, String key, Serializable value) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		// Evicted before sending, as for state variables.
		userCache.remove(new UniqueId(sessionID));
		ModifyStateObjectCommand cmd = new ModifyStateObjectCommand(sessionID, key, value);
		if (Logger.isDebugEnabled(loggerName))
			Logger.debug(loggerName, "SCAGENT40017", getName() + " Modifying user state object - key: " + key);
		try {
			getPeer(sessionID).sendAndWait(cmd);
			// Evicted again after the reply, so a copy reloaded by another thread during the round
			// trip is dropped as well.
			userCache.remove(new UniqueId(sessionID));
		} catch (IOException e) {
			Logger.error(loggerName, "SCAGENT10010", "Error communicating with Session Controller, probably network error", "Got exception sending ModifyStateCommand", e);
			throw new PTException(e.toString());
		}
	}

	public String[] getStateObjectKeys(String sessionID) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		User user = null;
		try {
			user = userCache.get(new UniqueId(sessionID));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// just return null
		}
		if (user != null) {
			if (user.stateObjects == null)
				return new String[0];
			String[] keys = new String[user.stateObjects.size()];
			// The array is filled from the key set in its iteration order.
			user.stateObjects.keySet().toArray(keys);
			return keys;
		}
		throw new PTException("Cannot find session " + sessionID);
	}

	public void validate(String sessionId, int authType, Object credentials) throws PTException {
		// Passes an empty user name, not null, to the four-argument form.
		validate(sessionId, authType, "", credentials);
	}

	/**
	 * Validates authentication information
	 */
	public void validate(String sessionId, int authenticationType, String user, Object credentials) throws PTException {
		long t1 = System.currentTimeMillis();
		try {
			if (!UniqueId.isProperSessionID(sessionId))
				throw new IllegalArgumentException("Session ID [" + sessionId + "] is not a valid PP session ID");
			if (credentials == null)
				throw new IllegalArgumentException("credentials is null");
			if (!isValid(sessionId))
				throw new PTException("Session " + sessionId + " does not exist, cannot validate");
			// Checks credentials without any logon step: the session must exist, is dropped from
			// the cache, and is replaced by the user the server returns.
			userCache.remove(new UniqueId(sessionId));
			ValidateCredentialsCommand cmd = new ValidateCredentialsCommand(sessionId, authenticationType, user, credentials);
			if (Logger.isDebugEnabled(loggerName))
				Logger.debug(loggerName, "SCAGENT40018", getName() + " User before validate: " + user);
			try {
				cmd = (ValidateCredentialsCommand) getPeer(sessionId).sendAndWait(cmd);
			} catch (Throwable e) {
				throw new PTException(e.toString());
			}
			if (Logger.isDebugEnabled(loggerName))
				Logger.debug(loggerName, "SCAGENT40019", getName() + " User after validate: " + cmd.user);
			// Cached before the server exception is rethrown; unlike logon, a user who is not
			// logged on is not treated as failure and no listener is notified.
			userCache.put(new UniqueId(sessionId), cmd.user);

			if (cmd.exception != null)
				throw cmd.exception;
		} finally {
			getStatistics().getTimer("Agent.validate").add(System.currentTimeMillis() - t1);
		}
	}

	public void validate(String sessionID, String user, String password) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		// Always uses the user-id/password auth type constant, while logon with the same arguments
		// uses the validator's default type.
		validate(sessionID, AuthTypes.AUTHTYPE_MAERSK_UIDPW, user, password);
	}

	/**
	 * Routed to the session's cluster; every failure becomes PTException, and the reply's
	 * exception field is not consulted.
	 */
	public String getCrossDomainSession(String sessionID, String fromDomain, String toDomain) throws PTException {
		if (!UniqueId.isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		CreateCrossDomainSessionCommand cmd = new CreateCrossDomainSessionCommand(sessionID, fromDomain, toDomain);
		try {
			cmd = (CreateCrossDomainSessionCommand) getPeer(sessionID).sendAndWait(cmd);

			if (Logger.isDebugEnabled(loggerName))
				Logger.debug(loggerName, "SCAGENT40027", getName() + " Created cross domain session: " + cmd.crosssDomainSession);

			return cmd.crosssDomainSession;
		} catch (Throwable e) {
			throw new PTException(e.toString());
		}
	}

	/**
	 * Reuses a cached session for the same impersonatee, impersonator and password while it is
	 * valid and logged on; otherwise creates a session, logs on with the impersonation auth type
	 * and caches its ID. Hit and miss timers get 1 per call as a count; total time goes to a
	 * success or failure timer.
	 */
	public String impersonateLogon(String impersonateeCN, String impersonatorCN, String impersonatorPassword, String clientIP) throws PTException {
		long t1 = System.currentTimeMillis();
		boolean exceptionOccured = false;
		try {
			// Plain concatenation: "x", "y" and "z" give the key "xyz".
			String cacheKey = impersonateeCN + impersonatorCN + impersonatorPassword;
			String cachedSessionId = null;
			try {
				cachedSessionId = impersonationCache.get(cacheKey);
			} catch (java.lang.reflect.InvocationTargetException e) {
				// old implementation returned null in this case
			}
			// A PTException from the validity checks means the cached session is gone, so its key
			// is removed and a new session is created.
			try {
				if (cachedSessionId != null) {
					if ((isValid(cachedSessionId) && isLoggedOn(cachedSessionId))) {
						getStatistics().getTimer("Agent.impersonateLogin.cacheHit").add(1);
						if (Logger.isDebugEnabled(loggerName))
							Logger.debug(loggerName, "SCAGENT40020", getName() + " Returning cached session id: " + cachedSessionId);
						return cachedSessionId;
					}
				}
			} catch (PTException e) {
				impersonationCache.remove(cacheKey);
			}
			String newSessionId = newSession(clientIP);
			// The impersonator's CN is passed as the credentials and the impersonator's password
			// as the new-password argument of logon.
			logon(newSessionId, AuthTypes.AUTHTYPE_MAERSK_IMPERSONATE_USER, impersonateeCN, impersonatorCN, impersonatorPassword);
			impersonationCache.put(cacheKey, newSessionId);
			getStatistics().getTimer("Agent.impersonateLogin.cacheMiss").add(1);
			if (Logger.isDebugEnabled(loggerName))
				Logger.debug(loggerName, "SCAGENT40021", getName() + " Returning new session id: " + newSessionId);

			return newSessionId;
		} catch (PTException e) {
			exceptionOccured = true;
			throw e;
		} finally {
			// Only PTException marks failure; other exceptions leave the flag false and are timed
			// as success.
			getStatistics().getTimer("Agent.impersonateLogin." + (exceptionOccured ? "failure" : "success")).add(System.currentTimeMillis() - t1);
		}
	}

	// Password to session cache functions
	private String createPWHash(String pw, byte[] salt){
		MessageDigest digest = null;
		byte[] hash = null;
		try{
			// The salt is fed into the digest before the password bytes, so the same password with
			// different salts gives different hashes.
			digest = MessageDigest.getInstance("SHA-512");
			digest.update(salt);
			hash = digest.digest(pw.getBytes());
		} catch(NoSuchAlgorithmException e){
			//	Small hash created since we almost certainly have a correct salt and if not
			//	we accept a small chance for a user that is is unable to access his sessions.
			String pwSalt = pw + new String(salt);
			hash = String.valueOf(pwSalt.hashCode()).getBytes();
			Logger.warn(loggerName, "SCAGENT20015", getName() + " Error hashing the PWR using SHA-512. Using simple value instead.", e);
		}
		// The raw digest bytes are turned into a String with the platform charset; the result is
		// only compared within this process.
		return new String(hash);
	}
	
	/**
	 * Returns 12 bytes from a SHA1PRNG instance, or null if that algorithm is not available.
	 */
	private byte[] createSalt(){
		byte[] salt = null;
		try {
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			salt = sr.generateSeed(12);
		} catch (NoSuchAlgorithmException e){
			Logger.error(loggerName, "SCAGENT20015", getName() + "Error creating salt using SHA1PRNG, "
															+ "No such algorithm found: ", e.getMessage());
		}
		return salt;
	}             
	
	/**
	 * True only when the user's "user.type" state object is "2" or "5"; a null user or another
	 * value gives false.
	 */
	private boolean isUserSystemUser(User user){
		if(user == null){
			return false;
		}
		// check if the user already has a user type stored.
		String userType = (String)user.getStateObject("user.type");
		// user type 2 or 5 is a system user
		if("2".equalsIgnoreCase(userType) ||
				"5".equalsIgnoreCase(userType)){
			return true;
		}
		return false;
	}

	/**
	 * True when the user has any "user.type" state object; a null user or a missing type gives
	 * false.
	 */
	private boolean userHasUserType(User user){
		if(user == null){
			return false;
		}
		// check if the user already has a user type stored.
		String userType = (String)user.getStateObject("user.type");
		
		if(userType == null){
			Logger.debug(loggerName,"SCAGENT40025", getName() + " userHasUserType  false.");
			return false;
		}
		return true;
	}
	
	/**
	 * The switch is read first, so with the check off even a malformed session ID returns true.
	 * With it on, the validator must implement IExtendedAgentValidator, and the single map is
	 * passed wrapped in a one-element list.
	 */
	@Override
	public boolean checkPermissionForData(String sessionID, Map<String, String> dataContext) throws PTException {
		long t1 = System.currentTimeMillis();
		try {
			
			//if PDI security is turned off return true
			if(!PDI_CHECK_ENABLED.get()) return true;
			
			if (!UniqueId.isProperSessionID(sessionID)) {
				throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
			}
			if (Logger.isDebugEnabled(loggerName)) {
				Logger.debug(loggerName, "SCAGENT40004", getName() + " Checking permission for data for session " + sessionID
						+ " with data: " + dataContext);
			}
			User user = null;
			try {
				user = userCache.get(new UniqueId(sessionID));
			} catch (java.lang.reflect.InvocationTargetException e) {
				// old implementation just return null
			}
			if (user == null) {
				throw new PTException("Cannot find session " + sessionID);
			}
			
			return ((IExtendedAgentValidator)agentValidator).checkPermissionForData(user, sessionID, Arrays.asList(dataContext));
			
		} finally {
			getStatistics().getTimer("Agent.checkPermissionForData").add(System.currentTimeMillis() - t1);
		}
	}

	/**
	 * Sent to the default cluster; a transport failure returns null, a server exception is
	 * rethrown, and otherwise the server's list is returned as is.
	 */
	@Override
	public List<ProtectedDataInstance> getProtectedDataInstances(List<Map<String, String>> dataContexts, String identifier, String aclName)
			throws PTException {

		GetProtectedDataInstanceCommand cmd = new GetProtectedDataInstanceCommand(dataContexts, identifier, aclName);

		try {
			cmd = (GetProtectedDataInstanceCommand) getPeer().sendAndWait(cmd);
		} catch (IOException e) {
			Logger.warn(loggerName, "SCAGENT20007", getName() + " Unable to ACL list from server", e);
			return null;
		}
		if (cmd.getException() != null)
			throw cmd.getException();

		return cmd.getPdis();
	}

	@Override
	public List<ProtectedDataInstance> getProtectedDataInstances(List<Map<String, String>> dataContexts) throws PTException {

		// Null identifier and ACL name are passed to the three-argument form.
		return getProtectedDataInstances(dataContexts, null, null);
	}

	/**
	 * Sends the raw request text to the default cluster and returns the server's result; a
	 * transport failure returns null.
	 */
	@Override
	public String getData(String request) throws PTException {
		DataExchangeCommand cmd = new DataExchangeCommand(request);

		try {
			cmd = (DataExchangeCommand) getPeer().sendAndWait(cmd);
		} catch (IOException e) {
			Logger.warn(loggerName, "SCAGENT20007", getName() + " Unable to get data from server", e);
			return null;
		}
		if (cmd.exception != null)
			throw cmd.exception;

		return cmd.result;
	}
}
