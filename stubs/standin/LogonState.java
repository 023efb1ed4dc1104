/*
 * Part of the stand-in session controller (see StandIn): the session state a user gets at logon,
 * from the data file, for the data-authorization rules of com.fennotro.security.dataauth and for
 * USIServerAPI: his policy data as the state object "userpolicydata" (user.<id>.upd.<n>.key, role,
 * entities, description), the enabled terms as "enabled_terms" (user.<id>.terms, name=version,
 * comma separated) and state variables (user.<id>.state.<name>). A logoff takes them away again.
 */
package standin;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;

import com.fennotro.security.UserPolicyData;

import dk.melnovex.security.passticket.User;

class LogonState {
	private final StandIn standIn;

	LogonState(StandIn standIn) {
		this.standIn = standIn;
	}

	/** The sub-keys of prefix that name an entry: "a" and "b" for prefix.a.x and prefix.b.y. */
	private List<String> names(String prefix) {
		TreeSet<String> names = new TreeSet<String>();
		for (String key : standIn.data.stringPropertyNames())
			if (key.startsWith(prefix))
				names.add(key.substring(prefix.length(), key.indexOf('.', prefix.length())));
		return new ArrayList<String>(names);
	}

	/** Takes from the session the state that addUserState gave it for its user. */
	void removeUserState(User user) {
		user.removeStateObject("userpolicydata");
		user.removeStateObject("enabled_terms");
		String state = "user." + user.userid + ".state.";
		for (String key : standIn.data.stringPropertyNames())
			if (key.startsWith(state) && user.stateVariables != null)
				user.stateVariables.remove(key.substring(state.length()));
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
