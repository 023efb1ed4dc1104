package dk.melnovex.security.sessionctrl.client;

import dk.melnovex.security.passticket.PTException;

/**
 * This interface is used to provide access to the groups that a user
 * belongs to.
 * You should implement this interface to perform user related tasks on a single class
 */
public interface UserAccessor
{
	/**
	 * Get the list of groups the given user belongs to.
	 */
	public String[] getUserGroups(String userId) throws PTException;
}
