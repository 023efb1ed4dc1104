/*
 * Stand-in for the session controller's handlers: keeps sessions in memory, mints session IDs in
 * the layout that dk.melnovex.security.utils.UniqueId documents, and logs users on against the
 * users of the data file (keys "user.<id>.<field>").
 */
package standin;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dk.melnovex.peer2peer.Peer;
import dk.melnovex.security.authorization.client.Password;
import dk.melnovex.security.passticket.IPTServer;
import dk.melnovex.security.passticket.PTException;
import dk.melnovex.security.passticket.User;
import dk.melnovex.security.passticket.cmds.client.CreateSessionCommand;
import dk.melnovex.security.passticket.cmds.client.GetUserInfoCommand;
import dk.melnovex.security.passticket.cmds.client.LogoffCommand;
import dk.melnovex.security.passticket.cmds.client.LogonCommand;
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
		user.isLoggedOn = true;
		user.lastModified = System.currentTimeMillis();
		user.modifySerial++;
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
		user.isLoggedOn = false;
		user.lastModified = System.currentTimeMillis();
		user.modifySerial++;
	}
}
