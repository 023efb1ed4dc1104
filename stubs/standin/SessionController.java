/*
 * Stand-in for the session controller's handlers: keeps sessions in memory, mints session IDs in
 * the layout that dk.melnovex.security.utils.UniqueId documents, logs users on against the users
 * of the data file (keys "user.<id>.<field>"), keeps each session's state, and serves the ACLs
 * (keys "acl.<name>.<field>") and groups (keys "group.<name>.<field>") of the data file.
 */
package standin;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.util.concurrent.ConcurrentHashMap;

import com.fennotro.security.providers.MaerskValidator;
import com.fennotro.security.providers.UserProfileContainer;

import dk.melnovex.peer2peer.Peer;
import dk.melnovex.security.acl.Acl;
import dk.melnovex.security.authorization.client.ACLEntry;
import dk.melnovex.security.authorization.client.DataPolicyEntry;
import dk.melnovex.security.authorization.client.GroupEntry;
import dk.melnovex.security.authorization.client.Password;
import dk.melnovex.security.authorization.client.PermissionEntry;
import dk.melnovex.security.authorization.client.ProtectedDataInstance;
import dk.melnovex.security.authorization.client.URLEntry;
import dk.melnovex.security.authorization.client.UserEntry;
import dk.melnovex.security.passticket.AuthTypes;
import dk.melnovex.security.passticket.DataExchangeCookie;
import dk.melnovex.security.passticket.IPTServer;
import dk.melnovex.security.passticket.PTException;
import dk.melnovex.security.passticket.User;
import dk.melnovex.security.passticket.cmds.client.CancelLogoffCommand;
import dk.melnovex.security.passticket.cmds.client.ChangePasswordCommand;
import dk.melnovex.security.passticket.cmds.client.ConfirmCommand;
import dk.melnovex.security.passticket.cmds.client.CreateSessionCommand;
import dk.melnovex.security.passticket.cmds.client.CreateCrossDomainSessionCommand;
import dk.melnovex.security.passticket.cmds.client.DataExchangeCommand;
import dk.melnovex.security.passticket.cmds.client.GetAvailableUsersCommand;
import dk.melnovex.security.passticket.cmds.client.GetUrlCommand;
import dk.melnovex.security.passticket.cmds.client.SecureDataExchangeCommand;
import dk.melnovex.security.passticket.cmds.client.TransactionLogCommand;
import dk.melnovex.security.passticket.cmds.client.FlushCacheEntryCommand;
import dk.melnovex.security.passticket.cmds.client.GetAclCommand;
import dk.melnovex.security.passticket.cmds.client.GetGroupCommand;
import dk.melnovex.security.passticket.cmds.client.GetProtectedDataInstanceCommand;
import dk.melnovex.security.passticket.cmds.client.GetUserInfoCommand;
import dk.melnovex.security.passticket.cmds.client.LogoffCommand;
import dk.melnovex.security.passticket.cmds.client.LogonCommand;
import dk.melnovex.security.passticket.cmds.client.ModifyStateCommand;
import dk.melnovex.security.passticket.cmds.client.ModifyStateObjectCommand;
import dk.melnovex.security.passticket.cmds.client.NewTokenCommand;
import dk.melnovex.security.passticket.cmds.client.RemoveSessionCommand;
import dk.melnovex.security.passticket.cmds.client.ValidateCredentialsCommand;
import dk.melnovex.security.utils.StringMatcher;
import dk.melnovex.security.utils.UniqueId;

class SessionController {
	private final StandIn standIn;
	private final LogonState logonState;
	private final SecureRandom random = new SecureRandom();
	final Map<String, User> sessions = new ConcurrentHashMap<String, User>();
	/** Tokens handed out by NewTokenCommand, and the user each stands for. */
	final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final RemoteServices services;

	SessionController(StandIn standIn) {
		this.standIn = standIn;
		logonState = new LogonState(standIn);
		services = new RemoteServices(standIn, this);
		new Timer("stand-in session expiry", true).schedule(new TimerTask() {
			public void run() {
				expire(System.currentTimeMillis());
			}
		}, 1000, 1000);
	}

	/**
	 * Ends what is due: a delayed logoff logs the user off, a session idle longer than
	 * controller.sessionTimeoutSeconds is removed; the agents that hold the session are told.
	 */
	void expire(long now) {
		long timeout = 1000 * Long.parseLong(standIn.get("controller.sessionTimeoutSeconds", "1800"));
		for (User user : sessions.values()) {
			if (user.delayedLogoffAt > 0 && user.delayedLogoffAt <= now) {
				user.delayedLogoffAt = 0;
				logoff(user);
				flush(user, FlushCacheEntryCommand.REASON_LOGOFF, null);
			} else if (user.lastAccessed + timeout <= now) {
				sessions.remove(user.sessionID);
				flush(user, FlushCacheEntryCommand.REASON_SESSIONTIMEDOUT, null);
			}
		}
	}

	/**
	 * Has each agent that asked for the session, but the one named (null for none), drop it from
	 * its cache, waiting for each to confirm.
	 */
	void flush(User user, int reason, Peer except) {
		if (user.interestedAgents != null)
			for (Object peer : user.interestedAgents.toArray()) {
				if (peer == except)
					continue;
				try {
					((Peer) peer).sendAndWait(new FlushCacheEntryCommand(user.sessionID, reason));
				} catch (IOException e) {
					user.interestedAgents.remove(peer);
				}
			}
	}

	/** The session's user, its access time updated, with the asking agent noted as holding it. */
	User session(String sessionID, Peer agent) {
		User user = session(sessionID);
		if (user != null) {
			synchronized (user) {
				if (user.interestedAgents == null)
					user.interestedAgents = new ArrayList();
				if (!user.interestedAgents.contains(agent))
					user.interestedAgents.add(agent);
			}
		}
		return user;
	}

	void register(Peer peer) {
		services.register(peer);
		StandIn.on(peer, CreateSessionCommand.class, (p, cmd) -> {
			User user = create(cmd.clientIP);
			cmd.user = session(user.sessionID, p);
			cmd.sessionID = user.sessionID;
			return true;
		});
		StandIn.on(peer, GetUserInfoCommand.class, (p, cmd) -> {
			cmd.user = reply(session(cmd.sessionID, p), p);
			return true;
		});
		StandIn.on(peer, LogonCommand.class, (p, cmd) -> {
			User user = session(cmd.sessionID);
			cmd.user = user;
			if (user == null) {
				cmd.exception = new PTException("Session " + cmd.sessionID + " does not exist");
				return true;
			}
			try {
				String userid = cmd.userid;
				if (cmd.authType == AuthTypes.AUTHTYPE_MAERSK_IMPERSONATE_USER) {
					// the impersonator's name comes as credentials, his password as new password
					checkPassword(String.valueOf(cmd.credentials), cmd.newPassword);
					if (standIn.get("user." + userid + ".password") == null)
						throw new PTException("Unknown user " + userid);
				} else if (userid == null || userid.length() == 0) {
					userid = redeem(String.valueOf(cmd.credentials), true);
				} else {
					checkPassword(userid, cmd.credentials);
					if (cmd.newPassword != null)
						standIn.data.setProperty("user." + userid + ".password", cmd.newPassword.toString());
				}
				logon(user, userid, cmd.authType);
				if (cmd.profileName != null)
					user.agreementID = cmd.profileName;
			} catch (PTException e) {
				cmd.exception = e;
			}
			cmd.user = reply(user, p);
			return true;
		});
		StandIn.on(peer, ValidateCredentialsCommand.class, (p, cmd) -> {
			cmd.user = reply(session(cmd.sessionID), p);
			try {
				if (cmd.userid == null || cmd.userid.length() == 0)
					redeem(String.valueOf(cmd.credentials), false);
				else
					checkPassword(cmd.userid, cmd.credentials);
			} catch (PTException e) {
				cmd.exception = e;
			}
			return true;
		});
		StandIn.on(peer, ConfirmCommand.class, (p, cmd) -> {
			try {
				User user = loggedOn(cmd.sessionID);
				checkPassword(user.userid, cmd.credentials);
				user.addHistory("Confirmed: " + cmd.signtext);
				cmd.isOK = true;
			} catch (PTException e) {
				cmd.isOK = false;
				if (e.getErrorCode() != Password.ERROR_INVALIDCREDENTIALS)
					cmd.exception = e;
			}
			return true;
		});
		StandIn.on(peer, NewTokenCommand.class, (p, cmd) -> {
			try {
				User user = session(cmd.sessionID);
				String userid = cmd.token != null ? redeem(cmd.token, true) : loggedOn(cmd.sessionID).userid;
				cmd.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
				tokens.put(cmd.token, userid);
				cmd.user = reply(user, p);
			} catch (PTException e) {
				cmd.exception = e;
			}
			return true;
		});
		StandIn.on(peer, ChangePasswordCommand.class, (p, cmd) -> {
			User user = null;
			try {
				user = loggedOn(cmd.sessionID);
				checkPassword(user.userid, cmd.oldPassword);
				standIn.data.setProperty("user." + user.userid + ".password", cmd.password);
				user.password = cmd.password;
				modified(user);
			} catch (PTException e) {
				cmd.exception = e;
			}
			cmd.user = reply(user, p);
			return true;
		});
		StandIn.on(peer, CancelLogoffCommand.class, (p, cmd) -> {
			User user = session(cmd.sessionID);
			if (user != null)
				user.delayedLogoffAt = 0;
			return true;
		});
		StandIn.on(peer, LogoffCommand.class, (p, cmd) -> {
			User user = session(cmd.sessionID);
			if (user != null && cmd.delayedLogoff)
				user.delayedLogoffAt = System.currentTimeMillis() + 1000 * Long.parseLong(standIn.get("controller.delayedLogoffSeconds", "60"));
			else if (user != null) {
				logoff(user);
				flush(user, FlushCacheEntryCommand.REASON_LOGOFF, p);
			}
			return true;
		});
		StandIn.on(peer, RemoveSessionCommand.class, (p, cmd) -> {
			User user = sessions.remove(cmd.sessionID);
			if (user != null)
				flush(user, FlushCacheEntryCommand.REASON_SESSIONREMOVED, p);
			return false;
		});
		StandIn.on(peer, ModifyStateCommand.class, (p, cmd) -> {
			User user = session(cmd.sessionID);
			if (user != null) {
				if (user.stateVariables == null)
					user.stateVariables = new Hashtable();
				if (cmd.value == null)
					user.stateVariables.remove(cmd.key);
				else
					user.stateVariables.put(cmd.key, cmd.value);
				modified(user);
			}
			return true;
		});
		StandIn.on(peer, ModifyStateObjectCommand.class, (p, cmd) -> {
			User user = session(cmd.sessionID);
			if (user != null) {
				if (cmd.value == null)
					user.removeStateObject(cmd.key);
				else
					user.setStateObject(cmd.key, (java.io.Serializable) cmd.value);
				modified(user);
			}
			return true;
		});
		StandIn.on(peer, GetUrlCommand.class, (p, cmd) -> {
			cmd.urlEntries = new Vector();
			for (String name : names("url.", cmd.urlName, cmd.identifier)) {
				URLEntry url = new URLEntry(name);
				for (String principal : list(standIn.get("url." + name + ".principals")))
					url.addPrincipal(principal);
				cmd.urlEntries.addElement(url);
			}
			return true;
		});
		StandIn.on(peer, GetAvailableUsersCommand.class, (p, cmd) -> {
			cmd.userEntries = new Vector();
			for (String userid : userids()) {
				if ((cmd.wildcard == null || StringMatcher.match(cmd.wildcard, userid)) && (cmd.maxReturns <= 0 || cmd.userEntries.size() < cmd.maxReturns)
						&& (cmd.groupName == null || list(standIn.get("user." + userid + ".groups")).contains(cmd.groupName)))
					cmd.userEntries.addElement(new UserEntry(userid, standIn.get("user." + userid + ".name")));
			}
			return true;
		});
		StandIn.on(peer, SecureDataExchangeCommand.class, (p, cmd) -> {
			try {
				if (cmd.encrypt) {
					User user = session(cmd.data);
					if (user == null)
						throw new PTException("Session " + cmd.data + " does not exist");
					String cookie = new DataExchangeCookie(user.sessionID, cmd.url, user.isLoggedOn, user.userid, user.username).toString();
					cmd.result = Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, cmd.source, cmd.target).doFinal(cookie.getBytes("UTF-8")));
				} else {
					byte[] cookie = cipher(Cipher.DECRYPT_MODE, cmd.source, cmd.target).doFinal(Base64.getDecoder().decode(cmd.data));
					cmd.cookie = new DataExchangeCookie(new String(cookie, "UTF-8"));
				}
			} catch (GeneralSecurityException | RuntimeException e) {
				cmd.exception = new PTException("Cannot decrypt the cookie from " + cmd.source + " to " + cmd.target);
			} catch (PTException e) {
				cmd.exception = e;
			}
			return true;
		});
		StandIn.on(peer, DataExchangeCommand.class, (p, cmd) -> {
			cmd.result = standIn.get("data." + cmd.request);
			if (cmd.result == null)
				cmd.exception = new PTException("No data for " + cmd.request);
			return true;
		});
		StandIn.on(peer, CreateCrossDomainSessionCommand.class, (p, cmd) -> {
			User user = session(cmd.sessionID);
			if (user != null) {
				User copy = (User) user.clone();
				copy.sessionID = mintSessionID(new UniqueId(user.sessionID).getIP());
				copy.stateVariables = null;
				copy.stateObjects = null;
				copy.delayedLogoffAt = 0;
				copy.interestedAgents = null;
				copy.addHistory("Cross domain session from " + cmd.fromDomain + " (" + cmd.sessionID + ") to " + cmd.toDomain);
				sessions.put(copy.sessionID, copy);
				cmd.crosssDomainSession = copy.sessionID;
			}
			return true;
		});
		StandIn.on(peer, TransactionLogCommand.class, (p, cmd) -> {
			User user = session(cmd.sessionID);
			if (user != null)
				user.addHistory((cmd.signed ? "Signed " : "") + cmd.context + ": " + cmd.text);
			return false;
		});
		StandIn.on(peer, GetProtectedDataInstanceCommand.class, (p, cmd) -> {
			List<ProtectedDataInstance> pdis = new ArrayList<ProtectedDataInstance>();
			for (String name : names("pdi.", null, cmd.getIdentifier())) {
				String prefix = "pdi." + name + ".";
				ProtectedDataInstance pdi = new ProtectedDataInstance();
				pdi.setProtectionKey(new ArrayList<String>(list(standIn.get(prefix + "key"))));
				pdi.setProtectedEntity(new ArrayList<String>(list(standIn.get(prefix + "entity"))));
				pdi.setDataPolicy(dataPolicy(standIn.get(prefix + "policy")));
				String acl = standIn.get(prefix + "acl");
				if (acl != null)
					pdi.setAclEntry(acl(acl));
				if ((cmd.getAclName() == null || cmd.getAclName().equals(acl)) && protects(pdi, cmd.getDataContext()))
					pdis.add(pdi);
			}
			cmd.setPdis(pdis);
			return true;
		});
		StandIn.on(peer, GetAclCommand.class, (p, cmd) -> {
			cmd.aclEntries = new Vector();
			for (String name : names("acl.", cmd.aclName, cmd.identifier))
				cmd.aclEntries.addElement(acl(name));
			return true;
		});
		StandIn.on(peer, GetGroupCommand.class, (p, cmd) -> {
			Vector entries = new Vector();
			for (String name : names("group.", cmd.groupName, cmd.identifier))
				entries.addElement(group(name));
			cmd.groupEntries = cmd.groupName != null && entries.isEmpty() ? null : entries;
			return true;
		});
	}

	/**
	 * Names of the data file's entries under the prefix ("acl." or "group."): the one named, or all
	 * when name is null; an entry with an "app" of its own belongs to that identifier only. The
	 * agent sends a missing identifier as the text "null": every application, as for null.
	 */
	Set<String> names(String prefix, String name, String identifier) {
		if ("null".equals(identifier))
			identifier = null;
		Set<String> names = new TreeSet<String>();
		for (String key : standIn.data.stringPropertyNames()) {
			int end = key.indexOf(".permission.");
			if (end < 0)
				end = key.lastIndexOf('.');
			if (!key.startsWith(prefix) || end <= prefix.length())
				continue;
			String entry = key.substring(prefix.length(), end);
			String app = standIn.get(prefix + entry + ".app");
			if ((name == null || name.equals(entry)) && (identifier == null || app == null || app.equals(identifier)))
				names.add(entry);
		}
		return names;
	}

	/** An ACL of the data file: "acl.<name>.permission.<permission>" lists its members. */
	ACLEntry acl(String name) {
		ACLEntry acl = new ACLEntry(standIn.get("acl." + name + ".app"), name);
		String prefix = "acl." + name + ".permission.";
		for (String key : new TreeSet<String>(standIn.data.stringPropertyNames())) {
			if (key.startsWith(prefix)) {
				PermissionEntry permission = new PermissionEntry(key.substring(prefix.length()));
				for (String member : list(standIn.get(key)))
					permission.addMember(member);
				acl.addPermission(permission);
			}
		}
		for (String policy : list(standIn.get("acl." + name + ".policies")))
			acl.addDataPolicy(dataPolicy(policy));
		return acl;
	}

	/** Whether one of the data contexts has a protection key of the instance set to one of its entities. */
	static boolean protects(ProtectedDataInstance pdi, List<Map<String, String>> dataContexts) {
		for (Map<String, String> dataContext : dataContexts)
			for (String key : pdi.getProtectionKey())
				if (dataContext != null && pdi.getProtectedEntity().contains(dataContext.get(key)))
					return true;
		return false;
	}

	/**
	 * A data policy of the data file: "policy.<name>.class" (the IDataAuthorization that runs it),
	 * "program" (flags), "file" (protection key), "method", "key", "value".
	 */
	DataPolicyEntry dataPolicy(String name) {
		String prefix = "policy." + name + ".";
		DataPolicyEntry policy = new DataPolicyEntry();
		policy.setPolicyName(name);
		policy.setClassName(standIn.get(prefix + "class"));
		policy.setProgramType(standIn.get(prefix + "program"));
		policy.setFilename(standIn.get(prefix + "file"));
		policy.setMethodName(standIn.get(prefix + "method"));
		policy.setDataKey(standIn.get(prefix + "key"));
		policy.setDataValue(standIn.get(prefix + "value"));
		return policy;
	}

	/** A group of the data file; its members are the users whose "groups" name it. */
	GroupEntry group(String name) {
		GroupEntry group = new GroupEntry(name, standIn.get("group." + name + ".shortname", name));
		group.setDescription(standIn.get("group." + name + ".description", name));
		for (String key : new TreeSet<String>(standIn.data.stringPropertyNames()))
			if (key.startsWith("user.") && key.endsWith(".groups") && list(standIn.get(key)).contains(name))
				group.addMember(key.substring(5, key.length() - 7));
		return group;
	}

	/** The login ids of the data file's users (each with a "user.<id>.password"), in the order of their keys. */
	List<String> userids() {
		List<String> userids = new ArrayList<String>();
		for (String key : new TreeSet<String>(standIn.data.stringPropertyNames()))
			if (key.startsWith("user.") && key.endsWith(".password"))
				userids.add(key.substring(5, key.length() - 9));
		return userids;
	}

	/** The comma separated items of a data file value; none for null. */
	static Set<String> list(String value) {
		Set<String> items = new HashSet<String>();
		if (value != null)
			for (String item : value.split(","))
				if (item.trim().length() > 0)
					items.add(item.trim());
		return items;
	}

	/** The cipher of the data exchange between two sites, keyed by them and controller.exchangeKey. */
	Cipher cipher(int mode, String source, String target) throws GeneralSecurityException {
		byte[] key = MessageDigest.getInstance("SHA-256").digest((standIn.get("controller.exchangeKey", "") + "|" + source + "|" + target).getBytes());
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
		return cipher;
	}

	void modified(User user) {
		user.lastModified = System.currentTimeMillis();
		user.modifySerial++;
	}

	/** A new session for a client at the address. */
	User create(String clientIP) {
		User user = new User();
		user.sessionID = mintSessionID(clientIP);
		user.lastAccessed = System.currentTimeMillis();
		sessions.put(user.sessionID, user);
		return user;
	}

	/** The session's user, its access time updated; null for an unknown session. */
	User session(String sessionID) {
		User user = sessionID == null ? null : sessions.get(sessionID);
		if (user != null)
			user.lastAccessed = System.currentTimeMillis();
		return user;
	}

	/**
	 * Cluster id and environment id of this controller, the channel, the client's IPv4 address and
	 * a random part.
	 */
	String mintSessionID(String clientIP) {
		int ip = 0;
		try {
			InetAddress address = InetAddress.getByName(clientIP);
			if (address instanceof Inet4Address)
				for (byte b : address.getAddress())
					ip = (ip << 8) | (b & 0xFF);
		} catch (Exception e) {
			// not an IPv4 address: 0.0.0.0
		}
		return String.format("%04X%04X%s%08X%016X", Integer.parseInt(standIn.get("controller.clusterId", "1")),
				Integer.parseInt(standIn.get("controller.environmentId", "0")),
				standIn.get("controller.channel", IPTServer.CHANNEL_HTTP), ip, random.nextLong());
	}

	/** Checks the password against the user's in the data file. */
	void checkPassword(String userid, Object credentials) throws PTException {
		String stored = standIn.get("user." + userid + ".password");
		if (stored == null || credentials == null)
			throw new PTException("Invalid password", Password.ERROR_INVALIDCREDENTIALS, "User not found or invalid password");
		Password.checkPassword(stored, credentials.toString(), userid);
	}

	/** The user a token issued by this controller stands for; the token is used up if asked. */
	String redeem(String token, boolean useUp) throws PTException {
		String userid = useUp ? tokens.remove(token) : tokens.get(token);
		if (userid == null)
			throw new PTException("Invalid token", Password.ERROR_INVALIDCREDENTIALS, "Token not issued or already used");
		return userid;
	}

	/** The session's user, who must be logged on. */
	User loggedOn(String sessionID) throws PTException {
		User user = session(sessionID);
		if (user == null)
			throw new PTException("Session " + sessionID + " does not exist");
		if (!user.isLoggedOn)
			throw new PTException("The user is not logged in");
		return user;
	}

	/** Fills the session with the user's data. */
	void logon(User user, String userid, int authType) {
		String prefix = "user." + userid + ".";
		logonState.removeUserState(user);
		user.userid = userid;
		user.password = standIn.get(prefix + "password");
		user.username = standIn.get(prefix + "name");
		user.cicsUser = standIn.get(prefix + "cicsuser");
		user.cicsPassword = standIn.get(prefix + "cicspassword");
		user.customerID = standIn.get(prefix + "customer");
		user.agreementID = standIn.get(prefix + "agreement");
		user.isInternalUser = Boolean.parseBoolean(standIn.get(prefix + "internal"));
		String groups = standIn.get(prefix + "groups");
		user.userGroups = groups == null ? new String[0] : groups.split(",");
		user.authenticationLevel = Integer.parseInt(standIn.get(prefix + "authlevel", "1"));
		user.authenticationMethod = authType;
		user.isLoggedOn = true;
		logonState.addUserState(user);
		modified(user);
	}

	/**
	 * The session as the agent is sent it: for a logged-on user, a copy whose User.aclList has the
	 * form that the agent's validator (agentvalidator of its configuration) reads. The agent names
	 * its connections to the controller "<service name> cluster <cluster id>".
	 */
	User reply(User user, Peer agent) {
		if (user == null || !user.isLoggedOn)
			return user;
		Properties config = standIn.config.configuration(String.valueOf(agent.getRemoteName()).split(" cluster ")[0]);
		User copy = (User) user.clone();
		copy.aclList = aclList("user." + user.userid + ".", config != null && MaerskValidator.class.getName().equals(config.getProperty("agentvalidator")));
		return copy;
	}

	/**
	 * What the session carries for the validators that read User.aclList: for MaerskValidator the
	 * profiles of the user ("user.<id>.profile.<name>" lists the roles of that profile), else the
	 * ACLs named by "user.<id>.acls", each as an Acl whose entries give its permissions to their members.
	 */
	Vector aclList(String prefix, boolean profiles) {
		Vector list = new Vector();
		for (String key : new TreeSet<String>(standIn.data.stringPropertyNames()))
			if (profiles && key.startsWith(prefix + "profile."))
				list.addElement(new UserProfileContainer(key.substring(prefix.length() + 8), new TreeSet<String>(list(standIn.get(key)))));
		for (String name : profiles ? new HashSet<String>() : list(standIn.get(prefix + "acls"))) {
			Acl acl = new Acl(name);
			for (Object p : acl(name).getPermissions())
				for (String member : ((PermissionEntry) p).getMembers())
					acl.addAclEntry(member, ((PermissionEntry) p).getName(), null);
			list.addElement(acl);
		}
		return list.isEmpty() ? null : list;
	}

	/** The session stays; the user in it, and the state his logon gave it, are gone. */
	void logoff(User user) {
		logonState.removeUserState(user);
		user.userid = null;
		user.password = null;
		user.username = null;
		user.customerID = null;
		user.agreementID = null;
		user.cicsUser = null;
		user.cicsPassword = null;
		user.isInternalUser = false;
		user.userGroups = null;
		user.authenticationLevel = 0;
		user.authenticationMethod = 0;
		user.isLoggedOn = false;
		modified(user);
	}
}
