package com.fennotro.security.log;

import dk.melnovex.security.passticket.User;

import java.util.Properties;

/**
 * A dummy permission log that doesn't log anything.
 *
 */
public class DummyPermissionLog implements IPermissionLog 
{

	/** Singleton instance */
	private static IPermissionLog permissionLog = null;
	
	
	
	/**
	 * PermissionLogConfigUtil loads log classes by calling a static no-argument getInstance
	 * through reflection, so this method must keep that name and signature.
	 */
	public static IPermissionLog getInstance() {
		if (permissionLog == null) 
		{
			permissionLog = new DummyPermissionLog();
		}
		
		return permissionLog;
	}
	
	/**
	 * Tell the permission log a user was denied access to a resource.
	 * 
	 * @param ptUser the user that was denied access
	 * @param aclName the name of the ACL the user was denied access to.
	 * @param permission the permission to the ACLs the user was denied access to.
	 */
	public void accessDenied(User ptUser, String aclName, String permission)	{ }

	/**
	 * Tell the permission log a user was granted access to a resource.
	 * 
	 * @param ptUser the user that was granted access
	 * @param aclName the name of the ACL the user was granted access to.
	 * @param permission the permission to the ACLs the user was granted access to.
	 */
	public void accessGranted(User ptUser, String aclName, String permission) { }

	
	/**
	 * Set the configuration for the PermissionLog.
	 * <br>Class specific. 
	 * 
	 * @param props Properties
	 */
	public void setConfiguration(Properties props) {}
	
	/**
	 * Begin thread specific logging for permission editing. Store session 
	 * info later to be used when statement is logged.
	 * 
	 * 
	 * @param sessionID the sessionID that has gained/lost access
	 * @param userID
	 * @param objectName 
	 */
	public void beginPermissionLogEntry(
		String sessionID,
		String userID,
		String objectName) {}
	
	/**
	 * End thread specific logging for permission editing. Retrieve session 
	 * info and log statement as following:
	 * 
	 * User <userID> was granted/denied access to <objectName> (<permissionName=permissionValue>, ...)
	 * 
	 * 
	 * @param sessionID the sessionID that has gained/lost access
	 * @param authResult boolean true if permission granted else false
	 */
	public void endPermissionLogEntry(String sessionID, boolean authResult) {}
	
	/**
	 * Always returns true, as if a log entry were running for the session.
	 * 
	 * @param sessionID
	 */
	public boolean hasPermissionLogEntry(String sessionID)
	{
		// Reports an open entry for every session ID, including null, even though begin stores
		// nothing. A guard on this method therefore never skips the add and end calls, which are
		// no-ops here.
		return true;
	}


	/**
	 * Used after beginPermissionLogEntry to
	 * describe permission key/values added to session.
	 * 
	 * @param sessionID the sessionID that has gained/lost access
	 * @param permissionName the permission name
	 * @param permissionValue the permission value 
	 */
	public void addPermissionLogEntryInfo(String sessionID,	String permissionName, String permissionValue) {}
	
	



}
