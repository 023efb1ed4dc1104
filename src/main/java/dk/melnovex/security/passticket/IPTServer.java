package dk.melnovex.security.passticket;

import dk.melnovex.security.authorization.client.ACLEntry;
import dk.melnovex.security.authorization.client.GroupEntry;
import dk.melnovex.security.authorization.client.ProtectedDataInstance;
import dk.melnovex.security.authorization.client.URLEntry;
import dk.melnovex.security.authorization.client.UserEntry;
import dk.melnovex.security.exception.ConfigurationException;
import dk.melnovex.statistics.Statistics;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Interface for security environments. <br>
 * It supports sessions and authentication of users.
 *
 */
public interface IPTServer
{

	/** Channel type string constant - unknown channel */
	static final String CHANNEL_UNKNOWN						= "00";
	/** Channel type string constant - channel type is http */
	static final String CHANNEL_HTTP						= "01";
	/** Channel type string constant - channel type is https */
	static final String CHANNEL_SSL							= "02";
	/** Channel type string constant - channel type is scl */
	static final String CHANNEL_SCL							= "03";
	/** Channel type string constant - Use this to define user defined */
	static final String CHANNEL_USERDEFINED					= "04";

	/** Permission error constant - Wrong channel type used, use plain http */
	static final short PERMISSION_WRONG_CHANNEL_USE_HTTP		 = 1;

	/** Permission error constant - Wrong channel type used, use ssl */
	static final short PERMISSION_WRONG_CHANNEL_USE_SSL			 = 2;

	/** Permission error constant - Wrong channel type used, use scl */
	static final short PERMISSION_WRONG_CHANNEL_USE_SCL		 = 3;

	/** Permission error constant - ACL was not found */
	static final short PERMISSION_NOT_FOUND						 = 4;

	/**
	 * Returns a copy of the configuration.
	 *
	 * @exception ConfigurationException
	 * @see #getConfiguration(String)
	 * @return The configuration
	 */
	public Properties getConfiguration() throws ConfigurationException;

	/**
	 * Returns a copy of the named configuration.
	 *
	 * @exception ConfigurationException
	 * @see #getConfiguration()
	 * @return The configuration
	 */
	public Properties getConfiguration( String cfgName ) throws ConfigurationException;

	/**
	 * Adds a PassTicket Listener to the list of listeners. The listener must implement the
	 * PTListener interface and will receive notifications whenever a PassTicket event occurs.
	 * Also see removePTListener.
	 *
	 * @param listener
	 *            The listener object that will receive events.
	 */
	public void addPTListener( PTListener listener );

	/**
	 * Changes password of a logged on user.
	 *
	 * @param ticket
	 *            A logged on user's PassTicket.
	 * @param oldPassword
	 *            The user's current password.
	 * @param newPassword
	 *            The user's new password.
	 */
	public void changePassword( String ticket, String oldPassword, String newPassword )
			throws PTException;

	/**
	 * Checks permission to a single ACL for an already logged on user.
	 *
	 * @param ticket
	 *            A logged on user's PassTicket
	 * @param permission
	 *            Complete name of the permission, e.g. acl.permission.
	 * @return True if permission is ok.
	 */
	public boolean checkPermission( String ticket, String permission ) throws PTException;

	/**
	 * Checks permission to an ACL for an already logged on user, using additional data.
	 *
	 * @param ticket
	 *            A logged on user's PassTicket
	 * @param aclName
	 * @param data Additional data to use for check
	 * @return True if permission is ok
	 * @throws PTException
	 *             On errors
	 */
	public boolean checkPermission( String ticket, String aclName, Object data ) throws PTException;

	/**
	 * Removes a state variable from a session.
	 *
	 * @param ticket
	 *            A user's PassTicket.
	 * @param name
	 *            The name of the state variable.
	 */
	public void deleteStateVariable( String ticket, String name ) throws PTException;

	/**
	 * Returns a copy of the specified ACL.
	 *
	 * @param myticket
	 *            An active ticket to verify permission.
	 * @param aclName
	 *            The name of the ACL, which should be returned.
	 */
	public ACLEntry getACL( String myticket, String aclName ) throws PTException;

	/**
	 * Returns a copy of the specified Group.
	 *
	 * @param myticket
	 *            An active ticket to verify permission.
	 * @param groupName
	 *            The name of the group, which should be returned.
	 */
	public GroupEntry getGroup( String myticket, String groupName ) throws PTException;

	/**
	 * Returns an array containing the name and the description/title of the available ACLs.
	 *
	 * @param ticket
	 *            A user's PassTicket.
	 */
	public ACLEntry[] getAvailableACLs( String ticket ) throws PTException;

	/**
	 * Returns an array containing the name and the description/title of the available Groups.
	 *
	 * @param ticket
	 *            A user's PassTicket.
	 */
	public GroupEntry[] getAvailableGroups( String ticket ) throws PTException;

	/**
	 * Returns an array containing information about the available Users.
	 *
	 * @param ticket
	 *            A user's PassTicket.
	 * @param userName
	 *            Specifies a wildcard userName to match.
	 * @param userText
	 *            Specifies a wildcard search on userText.
	 * @param type
	 *            Specifies a wildcard search on userType.
	 * @param userLabel
	 *            Specifies a wildcard search on userLabel.
	 * @param maxRows
	 *            Maximum number of records returned.
	 */
	public UserEntry[] getAvailableUsers( String ticket, String userName, String userText, int type,
			String userLabel, int maxRows ) throws PTException;

	/**
	 * Returns the channel type of the current session.
	 *
	 * @param ticket
	 *            A user's PassTicket.
	 */
	public String getChannelType( String ticket );

	/**
	 * Returns the password of the CICS user as configured by the agent.
	 *
	 * @param ticket
	 *            Any valid ticket to specify the agent handling the CICS request.
	 */
	public String getCICSPassword( String ticket ) throws PTException;

	/**
	 * Returns the name of the CICS user as configured by the agent.
	 *
	 * @param ticket
	 *            Any valid ticket to specify the agent handling the CICS request.
	 */
	public String getCICSUser( String ticket ) throws PTException;

	/**
	 * Returns the ID of the customer specified during logon.
	 *
	 * @param ticket
	 *            A logged on user's PassTicket.
	 */
	public String getCustomerID( String ticket ) throws PTException;

	/**
	 * Returns the agreement ID of the customer.
	 *
	 * @param ticket
	 *            A logged on user's PassTicket.
	 */
	public String getAgreementID( String ticket ) throws PTException;

	/**
	 * Returns the password the user has supplied during logon.
	 *
	 * @param ticket
	 *            A logged on user's PassTicket.
	 */
	public String getPassword( String ticket ) throws PTException;

	/**
	 * Returns the content of a state variable or null, if the variable is undefined.
	 *
	 * @param ticket
	 *            A user's PassTicket.
	 * @param stateVarName
	 *            Name of the state variable.
	 */
	public String getStateVariable( String ticket, String stateVarName ) throws PTException;

	/**
	 * Returns an array with all the names of defined state variables
	 *
	 * @param ticket
	 *            A user's PassTicket.
	 */
	public String[] getStateVariableKeys( String ticket ) throws PTException;

	/**
	 * Returns the ID of the user specified during logon.
	 *
	 * @param ticket
	 *            A logged on user's PassTicket.
	 */
	public String getUser( String ticket ) throws PTException;

	/**
	 * Returns the User IP of the user specified during logon.
	 *
	 * @param ticket
	 *            A logged on user's PassTicket.
	 */
	public String getUserIP( String ticket ) throws PTException;

	/**
	 * Returns the full name of the user specified during logon.
	 *
	 * @param ticket
	 *            A logged on user's PassTicket.
	 */
	public String getUserName( String ticket ) throws PTException;

	/**
	 * Determines whether a user is an internal user.
	 *
	 * @param ticket
	 *            A logged on user's PassTicket.
	 */
	public boolean isInternalUser( String ticket ) throws PTException;

	/**
	 * Determines whether a ticket is logged on or anonymous.
	 *
	 * @param ticket
	 *            A user's PassTicket.
	 */
	public boolean isLoggedOn( String ticket ) throws PTException;

	/**
	 * Returns the authentication level specified by user during logon.
	 *
	 * @param ticket
	 *            A logged on user's PassTicket.
	 */
	public int getAuthenticationLevel( String ticket ) throws PTException;

	/**
	 * Returns the authentication method specified during logon.
	 *
	 * @param ticket
	 *            A logged on user's PassTicket.
	 */
	public int getAuthenticationMethod( String ticket ) throws PTException;

	/**
	 * Checks if a ticket is still valid.
	 *
	 * @param ticket
	 *            A user's PassTicket.
	 */
	public boolean isValid( String ticket );

	/**
	 * Removes a user from an active session.
	 *
	 * @param ticket
	 *            A logged on user's PassTicket.
	 */
	public void logoff( String ticket ) throws PTException;

	/**
	 * Removes a user from an active session after a short delay.
	 *
	 * @param ticket
	 *            A logged on user's PassTicket.
	 */
	public void delayedLogoff( String ticket ) throws PTException;

	/**
	 * This method cancels the delayed logoff of a session.
	 *
	 * @param ticket
	 * @throws dk.melnovex.security.passticket.PTException
	 */
	public void cancelDelayedLogoff( String ticket ) throws PTException;

	/**
	 * Returns whether the session is setup for delayed logoff or not.
	 *
	 * @param ticket
	 *            A logged on user's PassTicket.
	 */
	public boolean isDelayedLogoff( String ticket ) throws PTException;

	/**
	 * Creates a new token for the session.
	 *
	 * @param ticket
	 *            A logged on user's PassTicket.
	 * @param timeout
	 *            Number of seconds the token is valid.
	 */
	public String newToken( String ticket, int timeout ) throws PTException;

	/**
	 * Creates a new token for the session.
	 *
	 * @param ticket
	 *            A logged on user's PassTicket.
	 * @param timeout
	 *            Number of seconds the token is valid.
	 * @param channeltype
	 *            The channel type to add to the token.
	 */
	public String newToken( String ticket, int timeout, String channeltype ) throws PTException;

	/**
	 * Logs in a user with a password, extra data, additional data and channel.
	 *
	 * @param user
	 *            Name of the user to logon.
	 * @param authType
	 *            The authentication type.
	 * @param password
	 *            Password for the user.
	 * @param extra
	 *            Extra data required by some authentication schemes.
	 * @param additionalData
	 *            Further data passed to the driver.
	 * @param channel
	 *            Channel specifies the channel type the user comes from. See the static constants
	 *            definitions
	 */
	public void logon( String user, int authType, String password, Object extra, Object additionalData,
			String channel ) throws PTException;

	/**
	 * Logs in a user with a password, extra data and additional data.
	 *
	 * @param user
	 *            Name of the user to logon.
	 * @param authType
	 *            The authentication type.
	 * @param password
	 *            Password for the user.
	 * @param extra
	 *            Extra data required by some authentication schemes.
	 * @param additionalData
	 *            Further data passed to the driver.
	 */
	public void logon( String user, int authType, String password, Object extra, Object additionalData )
			throws PTException;

	/**
	 * Logs in a user with a password and extra data.
	 *
	 * @param user
	 *            Name of the user to logon.
	 * @param authType
	 *            The authentication type.
	 * @param password
	 *            Password for the user.
	 * @param extra
	 *            Extra data required by some authentication schemes.
	 */
	public void logon( String user, int authType, String password, Object extra )
			throws PTException;

	/**
	 * Logs in a user with extra data.
	 *
	 * @param user
	 *            Name of the user to logon.
	 * @param authType
	 *            The authentication type.
	 * @param extra
	 *            Extra data required by some authentication schemes.
	 */
	public void logon( String user, int authType, Object extra )
			throws PTException;

	/**
	 * Logon supporting user/pw/token.
	 *
	 * @param user
	 * @param password
	 * @param token
	 */
	public void logon( String user, String password, String token )
			throws PTException;

	/**
	 * Logon supporting user/pw/token with a channel.
	 *
	 * @param user
	 * @param password
	 * @param token
	 * @param channel
	 */
	public void logon( String user, String password, String token, String channel )
			throws PTException;

	/**
	 * Confirms a ticket value with credentials.
	 *
	 * @param tempTicket
	 *            A temporary ticket.
	 * @param authType
	 *            The authentication type, which defines how the credentials should be used.
	 * @param credentials
	 *            Data required for by the specified authentication type.
	 * @param extra
	 *            Additional information to be passed to the driver.
	 */
	public boolean confirm( String tempTicket, int authType, String credentials, Object extra )
			throws PTException;

	/**
	 * Confirms a ticket value.
	 *
	 * @param tempTicket
	 *            A temporary ticket.
	 * @param authType
	 *            The authentication type.
	 * @param extra
	 *            Additional information to be passed to the driver.
	 */
	public boolean confirm( String tempTicket, int authType, Object extra )
			throws PTException;

	/**
	 * Measures really raw statistics on agent level.
	 *
	 * @param subName
	 * @param millis The amount of time ellapsed
	 */
	public void measureStatistics( String subName, long millis );

	/**
	 * Creates a new anonymous session.
	 *
	 * @param channel
	 *            Channel specifies the channel type the user comes from. See the static constants
	 *            definitions
	 */
	public String newSession( String channel ) throws PTException;

	/**
	 * Creates a new session and logs in a user.
	 *
	 * @param user
	 *            Name of the user to logon.
	 * @param password
	 *            User's password.
	 */
	public String newSession( String user, String password ) throws PTException;

	/**
	 * Creates a new session and logs in a user.
	 *
	 * @param user
	 *            Name of the user to logon.
	 * @param password
	 *            User's password.
	 * @param channel
	 *            Channel specifies the channel type the user comes from. See the static constants
	 *            definitions
	 */
	public String newSession( String user, String password, String channel )
			throws PTException;

	/**
	 * Creates a new session and logs in a user.
	 *
	 * @param user
	 *            Name of the user to logon.
	 * @param password
	 *            User's password.
	 * @param channel
	 *            Channel specifies the channel type the user comes from. See the static constants
	 *            definitions
	 * @param flags
	 *            Specific login flags.
	 */
	public String newSession( String user, String password, String channel, short flags )
			throws PTException;
	
	/**
	 * Removes a PassTicket Listener from the list of listeners. Also see addPTListener.
	 *
	 * @param listener
	 *            The listener object to remove.
	 */
	public void removePTListener( PTListener listener );

	/**
	 * Removes a user's session.
	 *
	 * @param ticket
	 *            A logged on user's PassTicket.
	 */
	public void removeSession( String ticket ) throws PTException;

	/**
	 * Sets a value for a state variable. It is possible to checkpoint the value.
	 *
	 * @param ticket
	 *            A user's PassTicket.
	 * @param name
	 *            The name of the state variable.
	 * @param value
	 *            The value, which should be assigned to the variable.
	 * @param checkpoint
	 *            True, if variable should be checkpointed.
	 */
	public void setStateVariable( String ticket, String name, String value, boolean checkpoint )
			throws PTException;

	/**
	 * Returns true if user is a member of the group.
	 *
	 * @param ticket
	 *            The ticket representing the user.
	 * @param group
	 *            Name of a group.
	 */
	public boolean isMemberOfGroup( String ticket, String group ) throws PTException;

	/**
	 * Checks if an URL is allowed for the specified ticket.
	 *
	 * @param ticket
	 *            The ticket to use for the check.
	 * @param identifier
	 *            The identifier of the protected URL list
	 * @param url
	 *            The URL to check for access
	 */
	public boolean isURLAllowed( String ticket, String identifier, String url ) throws PTException;

	/**
	 * Get a list of protected URLs by identifier.
	 *
	 * @param identifier
	 *            for this list
	 */
	public URLEntry[] getProtectedURLs( String identifier ) throws PTException;

	/**
	 * Get the encrypted session cookie.
	 * 
	 * @param ticket
	 *            The user's ticket
	 * @param usage
	 *            What this key is to be used for
	 * @param user
	 *            The identifier of the TicketModel to use
	 * @param expires
	 *            When should the cookie expire
	 * @throws dk.melnovex.security.passticket.PTException
	 */
	public String getEncryptedSessionCookie( String ticket, String usage, String user, String expires )
			throws PTException;
	
	/**
	 * Reverse lookup, decode cookie produced by getEncryptedSessionCookie
	 *
	 * @param usage
	 *            What this key is to be used for
	 * @param user
	 *            The identifier of the TicketModel to use
	 * @param cookie
	 *            The cookie to validate
	 */
	public DataExchangeCookie decryptEncryptedSessionCookie( String usage, String user, String cookie )
			throws PTException;

	
	/**
	 * Logs an entry to the transaction log 
	 * @param ticket
	 * @param user
	 * @param remoteaddr
	 * @param success
	 * @throws dk.melnovex.security.passticket.PTException
	 */
	public void logToTransactionLog(String ticket, String user, String remoteaddr, boolean success) throws PTException;
	
	/**
	 * Return the name of the engine
	 */
	public String getName();
	
	/**
	 * Adds an IPTServer Configuration Listener to the list of listeners.
	 *
	 * @param listener
	 *            The listener object that will receive events.
	 */
	public void addConfigListener( IConfigListener listener );

	/**
	 * Removes an IPTServer Configuration Listener from the list of listeners.
	 *
	 * @param listener
	 *            The listener object to remove.
	 */
	public void removeConfigListener( IConfigListener listener );

	/**
	 * Add a status text provider. I.e. Allows an object to provide information located in the status text
	 * 
	 * @param impl
	 */
	public void addStatusTextProvider( IStatusTextProvider impl );

	/**
	 * Removes a status text provider.
	 * 
	 * @param impl
	 */
	public void removeStatusTextProvider( IStatusTextProvider impl );

	/**
	 * Add a specific status text provider under a key.
	 * 
	 * @param key
	 * @param driver
	 */
	public void addSpecificStatusTextProvider( String key, IStatusTextProvider driver );

	/**
	 * Return a statistics object
	 * 
	 * @return The statistics
	 */
	public Statistics getStatistics();
	
	/**
	 * Returns all ACLs, which the specified ticket has permission for.
	 *
	 * @param ticket
	 *            A user's PassTicket.
	 * @return An array with the names of all acls, which the user has permission for.
	 */
	public String[] getUserACLs( String ticket ) throws PTException;

	/**
	 * Returns all groups the user belongs to.
	 *
	 * @param ticket
	 *            A user's PassTicket.
	 * @return An array with names of all groups, which the user belongs to.
	 */
	public String[] getUserGroups( String ticket ) throws PTException;

	/**
	 * Validates a session, the type parameter defines how the additional data
	 * parameter is used
	 * 
	 * @param ticket
	 * @param type
	 * @param data
	 */
	public void validate( String ticket, int type, Object data ) throws PTException;

	/**
	 * Validates a session, the type parameter defines how the additional data
	 * parameter is used
	 * 
	 * @param ticket
	 * @param type
	 * @param pass
	 * @param obj
	 */
	public void validate( String ticket, int type, String pass, Object obj ) throws PTException;

	/**
	 * Initialize a session
	 * 
	 * @param ticket
	 *            A ticket
	 * @param user
	 *            Username
	 * @param channel
	 * @throws dk.melnovex.security.passticket.PTException
	 */
	public void validate( String ticket, String user, String channel )
			throws PTException;

	/**
	 * This method returns a ticket for cross domain processing with another server.
	 * 
	 * @param ticket
	 *            The user's ticket
	 * @param targetTicketModel Name of the ticket model at the target system
	 * @param targetAgent Name of the agent at the target system
	 * @throws dk.melnovex.security.passticket.PTException
	 */
	public String getCrossDomainSession( String ticket, String targetTicketModel, String targetAgent ) throws PTException;
	
	/**
	 * This method returns a ticket when logged on as another user.
	 * 
	 * @param ticket
	 *        The ticket of the logged-on user to be checked. The value can be the string provided by getCrossDomainSession	 
	 * @param identifier Identifier of the user to be impersonated
	 * @param channel Type of impersonation
	 * @param callback Name of the callback class
	 * @return The impersonated ticket or null for no access
	 * @throws dk.melnovex.security.passticket.PTException
	 */
	public String impersonateLogon( String ticket, String identifier, String channel, String callback ) throws PTException;

	/**
	 * Logon supporting user/password combined with UID cache features.
	 * 
	 * @param key
	 * @param uid
	 * @return The ticket
	 * @throws PTException
	 */
	public String logonWithPWUIDCache( String key, Object uid ) throws PTException;
	
	/**
	 * Returns the user object of the session.
	 * 
	 * @param ticket
	 * @return The user object
	 */
	public User getUserObject( String ticket ) throws PTException;

	/**
	 * Checks permission for this user based on protected data.
	 * 
	 * @param ticket
	 * @param map
	 * @return True if permission is ok
	 * @throws PTException
	 */
	public boolean checkPermissionForData( String ticket, Map<String,String> map ) throws PTException;

	/**
	 * Create a new set of protected data instances.
	 * 
	 * @param dataset
	 * @return The protected data instances
	 * @throws PTException
	 */
	public List<ProtectedDataInstance> getProtectedDataInstances( List<Map<String, String>> dataset ) throws PTException;
	
	/**
	 * Create a new set of protected data instances.
	 * 
	 * @param dataset
	 * @param identifier
	 * @param ticket
	 *       Must be valid 
	 * @return The protected data instances
	 * @throws PTException
	 */
	public List<ProtectedDataInstance> getProtectedDataInstances( List<Map<String, String>> dataset, String identifier, String ticket ) throws PTException;

	/**
	 * Get data based on a protected data instance
	 * 
	 * @param pdi
	 * @return The data
	 * @throws PTException
	 */
	public String getData( String pdi ) throws PTException;
}
