/*
 * Stand-in for the session controller's handlers: keeps sessions in memory, mints session IDs in
 * the layout that dk.melnovex.security.utils.UniqueId documents, logs users on against the users
 * of the data file (keys "user.<id>.<field>"), keeps each session's state, and serves the ACLs
 * (keys "acl.<name>.<field>") and groups (keys "group.<name>.<field>") of the data file.
 */
package standin;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import com.fennotro.security.providers.UserProfileContainer;

import dk.melnovex.peer2peer.Peer;
import dk.melnovex.security.acl.Acl;
import dk.melnovex.security.authorization.client.ACLEntry;
import dk.melnovex.security.authorization.client.GroupEntry;
import dk.melnovex.security.authorization.client.Password;
import dk.melnovex.security.authorization.client.PermissionEntry;
import dk.melnovex.security.passticket.IPTServer;
import dk.melnovex.security.passticket.PTException;
import dk.melnovex.security.passticket.User;
import dk.melnovex.security.passticket.cmds.client.CreateSessionCommand;
import dk.melnovex.security.passticket.cmds.client.GetAclCommand;
import dk.melnovex.security.passticket.cmds.client.GetGroupCommand;
import dk.melnovex.security.passticket.cmds.client.GetUserInfoCommand;
import dk.melnovex.security.passticket.cmds.client.LogoffCommand;
import dk.melnovex.security.passticket.cmds.client.LogonCommand;
import dk.melnovex.security.passticket.cmds.client.ModifyStateCommand;
import dk.melnovex.security.passticket.cmds.client.ModifyStateObjectCommand;
import dk.melnovex.security.passticket.cmds.client.RemoveSessionCommand;

class SessionController {
	private final StandIn standIn;
	private final SecureRandom random = new SecureRandom();
	final Map<String, User> sessions = new ConcurrentHashMap<String, User>();

	SessionController(StandIn standIn) {
		this.standIn = standIn;
	}

	void register(Peer peer) {
		StandIn.on(peer, CreateSessionCommand.class, (p, cmd) -> {
			User user = new User();
			user.sessionID = mintSessionID(cmd.clientIP);
			user.lastAccessed = System.currentTimeMillis();
			sessions.put(user.sessionID, user);
			cmd.user = user;
			cmd.sessionID = user.sessionID;
			return true;
		});
		StandIn.on(peer, GetUserInfoCommand.class, (p, cmd) -> {
			cmd.user = session(cmd.sessionID);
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
				logon(user, cmd.userid, cmd.credentials, cmd.authType);
			} catch (PTException e) {
				cmd.exception = e;
			}
			return true;
		});
		StandIn.on(peer, LogoffCommand.class, (p, cmd) -> {
			User user = session(cmd.sessionID);
			if (user != null)
				logoff(user);
			return true;
		});
		StandIn.on(peer, RemoveSessionCommand.class, (p, cmd) -> {
			sessions.remove(cmd.sessionID);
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
	 * when name is null; an entry with an "app" of its own belongs to that identifier only.
	 */
	Set<String> names(String prefix, String name, String identifier) {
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
		return acl;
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

	/** The comma separated items of a data file value; none for null. */
	static Set<String> list(String value) {
		Set<String> items = new HashSet<String>();
		if (value != null)
			for (String item : value.split(","))
				if (item.trim().length() > 0)
					items.add(item.trim());
		return items;
	}

	void modified(User user) {
		user.lastModified = System.currentTimeMillis();
		user.modifySerial++;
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

	/** Checks the password against the data file and fills the session with the user's data. */
	void logon(User user, String userid, Object credentials, int authType) throws PTException {
		String prefix = "user." + userid + ".";
		String stored = standIn.get(prefix + "password");
		if (stored == null || credentials == null)
			throw new PTException("Invalid password", Password.ERROR_INVALIDCREDENTIALS, "User not found or invalid password");
		Password.checkPassword(stored, credentials.toString(), userid);
		user.userid = userid;
		user.password = credentials.toString();
		user.username = standIn.get(prefix + "name");
		user.customerID = standIn.get(prefix + "customer");
		user.agreementID = standIn.get(prefix + "agreement");
		user.isInternalUser = Boolean.parseBoolean(standIn.get(prefix + "internal"));
		String groups = standIn.get(prefix + "groups");
		user.userGroups = groups == null ? new String[0] : groups.split(",");
		user.authenticationLevel = Integer.parseInt(standIn.get(prefix + "authlevel", "1"));
		user.authenticationMethod = authType;
		user.aclList = aclList(prefix);
		user.isLoggedOn = true;
		modified(user);
	}

	/**
	 * What the session carries for the validators that read User.aclList: the profiles of the
	 * user ("user.<id>.profile.<name>" lists the roles of that profile), else the ACLs named by
	 * "user.<id>.acls", each as an Acl whose entries give its permissions to their members.
	 */
	Vector aclList(String prefix) {
		Vector list = new Vector();
		for (String key : new TreeSet<String>(standIn.data.stringPropertyNames()))
			if (key.startsWith(prefix + "profile."))
				list.addElement(new UserProfileContainer(key.substring(prefix.length() + 8), new TreeSet<String>(list(standIn.get(key)))));
		for (String name : list.isEmpty() ? list(standIn.get(prefix + "acls")) : new HashSet<String>()) {
			Acl acl = new Acl(name);
			acl.setDescription(name);
			for (Object p : acl(name).getPermissions())
				for (String member : ((PermissionEntry) p).getMembers())
					acl.addAclEntry(member, ((PermissionEntry) p).getName(), null);
			list.addElement(acl);
		}
		return list.isEmpty() ? null : list;
	}

	/** The session stays; the user in it is gone. */
	void logoff(User user) {
		user.userid = null;
		user.password = null;
		user.username = null;
		user.customerID = null;
		user.agreementID = null;
		user.isInternalUser = false;
		user.userGroups = null;
		user.authenticationLevel = 0;
		user.authenticationMethod = 0;
		user.aclList = null;
		user.isLoggedOn = false;
		modified(user);
	}
}
