package dk.melnovex.security.passticket;

import java.security.acl.Acl;
import java.security.acl.Group;

/**
 * Interface for user administration. <br>
 * WARNING: This is used as a configuration interface and should(!) never(!) be used in end-user code.!
 *
 */
public interface IUserAdmin
{
	/**
	 * Deletes an ACL for PTDriver.
	 *
	 */
	public void deleteAcl( String aclName ) throws PTException;

	/**
	 * Deletes a Group for PTDriver.
	 *
	 */
	public void deleteGroup( String groupName ) throws PTException;

	/**
	 * Deletes a User for PTDriver.
	 *
	 */
	public void deleteUser( String userName ) throws PTException;

	/**
	 * Creates a new ACL for PTDriver.
	 *
	 */
	public Acl newAcl( String aclName ) throws PTException;

	/**
	 * Creates a new Group for PTDriver.
	 *
	 */
	public Group newGroup( String groupID ) throws PTException;

	/**
	 * Creates a user for PTDriver.
	 *
	 */
	public User newUser( String userName, Object credential, Object extra ) throws PTException;

	/**
	 * Set an acl permission for a user or group
	 *
	 */
	public void setPermission( String aclName, String permissionName, String groupOrUser, boolean allow )
			throws PTException;
}
