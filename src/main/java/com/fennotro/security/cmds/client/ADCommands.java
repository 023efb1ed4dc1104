package com.fennotro.security.cmds.client;

/**
 * commands for AD/LDAP.
 * 
 * Needs bundle cmds-RESClient, beans-Client
 *
 */
public interface ADCommands {
	
	/**
	 * maps from GA-user to CN.
	 * Connects to LDAP to look up user.
	 * 
	 * LDAP host/port, user, password is read from config-file Cmds.properies (param="LDAP.URL", ...).
	 * 
	 * Overlaps by having same search-filter as Person-database.
	 * There, search filter is stored in DataAuthPolicyConfig.xml ("cmds" rule, param="getPersonIdFromAD").
	 * 
	 * @param aGAUserID
	 * @return String, null if not found
	 */
	String mapFromGAUserToCN(	String aGAUserID);


	/**
	 * maps from PersonID to CN.
	 * Connects to LDAP to look up user.
	 * 
	 * LDAP host/port, user, password is read from config-file Cmds.properies (param="LDAP.URL", ...).
	 * 
	 * Overlaps by having same search-filter as Person-database.
	 * There, search filter is stored in DataProviderConfig.xml ("cmds" service, param="getGAUserFromADPersonID").
	 * 
	 * @param aPersonID
	 * @return String
	 */
	String mapFromPersonIDToCN(	String aPersonID);


}
