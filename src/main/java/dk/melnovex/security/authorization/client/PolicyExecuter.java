/*
 * Runs the data policies of an ACL entry, or of one protected data instance, through their
 * IDataAuthorization plugins and combines the votes. Plugins are loaded by class name on first use
 * and cached in a static table. Each class therefore has one instance reused by all later calls.
 * When the caller passes a list, each policy's context is first filled by obtainDataContext and
 * added to that list before the access check.
 */
package dk.melnovex.security.authorization.client;

import dk.melnovex.log.Logger;
import dk.melnovex.security.passticket.PTException;

import java.util.Hashtable;
import java.util.List;

public class PolicyExecuter {
	private static final String loggerName = "AGENT";
	private static Hashtable authclasses = new Hashtable();


	public static boolean execute(
		String sessionID,
		ACLEntry acl,
		PermissionEntry pe,
		String group,
		Object data,
        List<SimpleDataContextImpl> collectedDataContexts

        ) throws PTException {
			return execute(sessionID, acl, pe, group, data, collectedDataContexts, null);
	
	}

	public static boolean execute(
		String sessionID,
		ACLEntry acl,
		PermissionEntry pe,
		String group,
		Object data,
        List<SimpleDataContextImpl> collectedDataContexts,
		ProtectedDataInstance pdi) throws PTException {
		DataPolicyEntry datapolicies[] = null;
        // With a protected data instance, only its own policy is checked; otherwise every policy
        // on the ACL entry is. No policies at all means the loop never runs and the result is
        // true.
        if(pdi==null){
			datapolicies = acl.getDataPolicies();
		} else {
			datapolicies = new DataPolicyEntry[]{pdi.getDataPolicy()};
		}
        if (datapolicies == null)
			datapolicies = new DataPolicyEntry[0];
		int finalResult = IDataAuthorization.RESULT_ABSTAIN;
		for (int i = 0; i < datapolicies.length; i++) {
			DataPolicyEntry dpe = datapolicies[i];
			SimpleDataContextImpl dc = new SimpleDataContextImpl();
			IDataAuthorization auth = getDataAuthImplementation(dpe.getClassName());
            if (collectedDataContexts != null) {
                auth.obtainDataContext(sessionID, dc, acl, dpe, data);
                collectedDataContexts.add(dc);
            }
			// Any DENIED returns false at once, without running later policies. GRANTED and
			// ABSTAIN both continue, and an unknown code counts as abstaining. For example, votes
			// ABSTAIN, GRANTED, DENIED give false, while ABSTAIN alone gives true.
			int result = auth.isAccessAllowed(sessionID, dc, acl, dpe, pe, group, data);
			if (result == IDataAuthorization.RESULT_DENIED) {
				return false;
			} else if (result == IDataAuthorization.RESULT_GRANTED) {
				finalResult = IDataAuthorization.RESULT_GRANTED;
			}
		}
		if (finalResult == IDataAuthorization.RESULT_GRANTED
			|| finalResult == IDataAuthorization.RESULT_ABSTAIN) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean execute(
		String sessionID,
		ACLEntry acl,
		ProtectedDataInstance pdi) throws PTException {
		// Passes no permission, group, data or list, so obtainDataContext is skipped for every
		// policy.
		return PolicyExecuter.execute(sessionID, acl, null, null, null,null, pdi);
	}

	private static IDataAuthorization getDataAuthImplementation(String classname)
		throws PTException {
		if (classname == null) {
			Logger.error(
				loggerName,
				"AGENT10005",
				"Classpath or configuration error, check exception for details",
				"Unable to find or instantiate IDataAuthorization class: null");
			throw new PTException("Unable to load Data Authorization class: null");
		} else {
			IDataAuthorization auth = (IDataAuthorization) authclasses.get(classname);
			if (auth != null) {
				return auth;
			} else {
				try {
					// The class needs a public no-argument constructor. Any failure, including a
					// class that does not implement IDataAuthorization, is logged as AGENT10005
					// and rethrown as PTException.
					Class clazz = Class.forName(classname);
					auth = (IDataAuthorization) clazz.newInstance();
				} catch (Exception e) {
					Logger.error(loggerName, "AGENT10005",
								"Classpath or configuration error, check exception for details", "Unable to find or instantiate IDataAuthorization class: "
							+ classname, e);
					throw new PTException("Unable to load Data Authorization class: " + classname);
				}
				authclasses.put(classname, auth);
				return auth;
			}
		}
	}
}
