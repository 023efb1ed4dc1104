package dk.melnovex.security.passticket;

import java.util.Properties;

/**
 * Interface for security validation of ACLs and groups.
 *
 */
public interface IAgentValidator
{

	/**
	 * Checks permission to a single ACL for an already logged on user. NOTE: Does not validate the
	 * session - this is supposed to happen in the parent
	 *
	 * @param user
	 * @param aclName
	 * @param sessionID
	 * @return True if permission is ok
	 * @throws PTException
	 *             On errors
	 */
	public boolean checkPermission( User user, String aclName, String sessionID ) throws PTException;

	/**
	 * Checks if a user belongs to a group. NOTE: Does not validate the session - this is supposed
	 * to happen in the parent
	 *
	 * @param user
	 * @param groupName
	 * @param sessionID
	 * @return True if user is a member of the group
	 * @throws PTException
	 *             On errors
	 */
	public boolean isMemberOfGroup( User user, String groupName, String sessionID ) throws PTException;

	/**
	 * Checks if an URL is allowed
	 *
	 * @param user
	 * @param identifier
	 * @param url
	 * @param sessionID
	 * @return True if allowed
	 * @throws dk.melnovex.security.passticket.PTException
	 */
	public boolean isURLAllowed( User user, String identifier, String url, String sessionID )
			throws PTException;

	/**
	 * Get the configured auth type
	 *
	 * @return The default authentication type of the validator
	 */
	int getDefaultAuthType();

	/**
	 * Sets the configuration for the validator
	 *
	 * @param props
	 *            The configuration to use
	 */
	public void setConfiguration( Properties props );

	/**
	 * Get the agent status.
	 *
	 * @return The status text
	 */
	String getStatusText();

	/**
	 * Get a list of all acl names the current user has permission for.
	 *
	 * @param user
	 *            The user for whom to find the acls.
	 * @return array of all acl names the user has permission for.
	 * @throws dk.melnovex.security.passticket.PTException
	 */
	public String[] getAclNames( User user ) throws PTException;

	/**
	 * Get a list of all group names the current user is member of.
	 *
	 * @param user
	 *            The user for whom to find the groups.
	 * @return array of all names the user is member of.
	 * @throws dk.melnovex.security.passticket.PTException
	 */
	public String[] getGroupNames( User user ) throws PTException;
}
