/*
 * Contract for data policy plugins: obtainDataContext fills an IDataContext, and isAccessAllowed
 * returns RESULT_DENIED, RESULT_GRANTED or RESULT_ABSTAIN. PolicyExecuter lets any single DENIED
 * reject access.
 */
package dk.melnovex.security.authorization.client;

import dk.melnovex.security.passticket.PTException;

public interface IDataAuthorization {
	public static final int RESULT_DENIED = 0;
	public static final int RESULT_GRANTED = 1;
	public static final int RESULT_ABSTAIN = 2;

	public int isAccessAllowed(
		String sessionID,
		IDataContext dc,
		ACLEntry acl,
		DataPolicyEntry dpe,
		PermissionEntry pe,
		String group,
		Object data) throws PTException;

	public void obtainDataContext(
		String sessionID,
		IDataContext dc,
		ACLEntry acl,
		DataPolicyEntry dpe,
		Object data) throws PTException;
}
