package dk.melnovex.security.passticket;

import java.util.List;
import java.util.Map;

public interface IExtendedAgentValidator extends IAgentValidator
{
	/**
	 * Checks permission to a single ACL for an already logged on user. NOTE: Does not validate the
	 * session - this is supposed to happen in the parent
	 *
	 * @param user
	 * @param aclName
	 * @param sessionID
	 * @param data Additional data to use for check
	 * @return True if permission is ok
	 * @throws PTException
	 *             On errors
	 */
	public boolean checkPermission( User user, String aclName, String sessionID, Object data )
			throws PTException;

	/**
	 * Checks permission to a multiple ACL for an already logged on user. NOTE: Does not validate the
	 * session - this is supposed to happen in the parent. checkPermissionForData returns true if
	 * permission is granted to all data input.
	 *
	 * @param user
	 * @param aclName
	 * @param data Additional data to use for check
	 * @return True if permission is ok
	 * @throws PTException
	 *             On errors
	 */
	public boolean checkPermissionForData( User user, String aclName, List<Map<String, String>> data )
			throws PTException;
}
