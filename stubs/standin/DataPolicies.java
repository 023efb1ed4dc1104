/*
 * Part of the stand-in session controller (see StandIn): what the data-authorization rules of
 * com.fennotro.security.dataauth read. It extends the session controller's answers from the data
 * file: each ACL that GetAclCommand returns carries its data policies
 * (acl.<name>.policy.<policy>.class, key, method, datakey, datavalue, type), and a user who logs on
 * gets his policy data as the session's state objects "userpolicydata"
 * (user.<id>.upd.<n>.key, role, entities, description) and "enabled_terms" (user.<id>.terms, the
 * enabled terms as name=version, comma separated), and the state variables that USIServerAPI
 * reads (user.<id>.state.<name>).
 */
package standin;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;

import com.fennotro.security.UserPolicyData;

import dk.melnovex.peer2peer.ICommsCommand;
import dk.melnovex.peer2peer.ICommsCommandHandler;
import dk.melnovex.peer2peer.Peer;
import dk.melnovex.security.authorization.client.ACLEntry;
import dk.melnovex.security.authorization.client.DataPolicyEntry;
import dk.melnovex.security.passticket.User;
import dk.melnovex.security.passticket.cmds.client.GetAclCommand;
import dk.melnovex.security.passticket.cmds.client.LogonCommand;

class DataPolicies {
	private final StandIn standIn;

	DataPolicies(StandIn standIn) {
		this.standIn = standIn;
	}

	/** Runs after the session controller's own handlers for logon and ACLs. */
	void register(Peer peer) {
		after(peer, LogonCommand.class, cmd -> {
			if (cmd.exception == null && cmd.user != null && cmd.user.isLoggedOn)
				addUserState(cmd.user);
		});
		after(peer, GetAclCommand.class, cmd -> {
			for (Object acl : cmd.aclEntries)
				addDataPolicies((ACLEntry) acl);
		});
	}

	private interface After<C> {
		void run(C cmd);
	}

	private static <C extends ICommsCommand> void after(Peer peer, Class<C> type, After<C> after) {
		ICommsCommandHandler handler = peer.commandMap.get(type.getName());
		peer.commandMap.put(type.getName(), (p, cmd, userObject) -> {
			boolean reply = handler.execute(p, cmd, userObject);
			after.run(type.cast(cmd));
			return reply;
		});
	}

	/** The sub-keys of prefix that name an entry: "a" and "b" for prefix.a.x and prefix.b.y. */
	private List<String> names(String prefix) {
		TreeSet<String> names = new TreeSet<String>();
		for (String key : standIn.data.stringPropertyNames())
			if (key.startsWith(prefix))
				names.add(key.substring(prefix.length(), key.indexOf('.', prefix.length())));
		return new ArrayList<String>(names);
	}

	void addDataPolicies(ACLEntry acl) {
		String prefix = "acl." + acl.getName() + ".policy.";
		for (String name : names(prefix)) {
			DataPolicyEntry policy = new DataPolicyEntry();
			policy.setPolicyName(name);
			policy.setClassName(standIn.get(prefix + name + ".class"));
			policy.setFilename(standIn.get(prefix + name + ".key"));
			policy.setMethodName(standIn.get(prefix + name + ".method"));
			policy.setDataKey(standIn.get(prefix + name + ".datakey"));
			policy.setDataValue(standIn.get(prefix + name + ".datavalue"));
			policy.setProgramType(standIn.get(prefix + name + ".type"));
			acl.addDataPolicy(policy);
		}
	}

	void addUserState(User user) {
		String prefix = "user." + user.userid + ".upd.";
		List<UserPolicyData> upds = new ArrayList<UserPolicyData>();
		for (String n : names(prefix)) {
			UserPolicyData upd = new UserPolicyData();
			upd.cn = user.username;
			upd.usiProtectionKey = standIn.get(prefix + n + ".key");
			upd.usiRoleName = standIn.get(prefix + n + ".role");
			upd.usiProtectedEntities = standIn.get(prefix + n + ".entities");
			upd.description = standIn.get(prefix + n + ".description");
			upds.add(upd);
		}
		if (!upds.isEmpty())
			user.setStateObject("userpolicydata", upds.toArray(new UserPolicyData[upds.size()]));
		String terms = standIn.get("user." + user.userid + ".terms");
		if (terms != null)
			user.setStateObject("enabled_terms", terms.split(","));
		String state = "user." + user.userid + ".state.";
		for (String key : standIn.data.stringPropertyNames()) {
			if (key.startsWith(state)) {
				if (user.stateVariables == null)
					user.stateVariables = new Hashtable();
				user.stateVariables.put(key.substring(state.length()), standIn.get(key));
			}
		}
	}
}
