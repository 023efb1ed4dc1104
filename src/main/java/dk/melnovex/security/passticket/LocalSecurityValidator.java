/*
 * Answers permission and group checks for a user from the ACL list carried on the user object and
 * from group entries fetched through PTServer. URL checks go through the same permission check,
 * with the URL used as the ACL name. The authentication type is fixed, configuration is ignored,
 * and listing ACL names is not supported.
 */
package dk.melnovex.security.passticket;

import dk.melnovex.security.acl.Acl;
import dk.melnovex.security.acl.Group;
import dk.melnovex.security.acl.Permission;
import dk.melnovex.security.authorization.client.GroupEntry;

import java.util.Properties;

/**
 * LocalSecurityValidator implementation.
 *
 */
public class LocalSecurityValidator implements IAgentValidator
{

	long timeOfUrlRetrieval;

	public LocalSecurityValidator()
	{
	}

	/* (non-Javadoc)
	 * @see dk.melnovex.security.passticket.IAgentValidator#checkPermission(dk.melnovex.security.passticket.User, java.lang.String, java.lang.String)
	 */
	public boolean checkPermission( User user, String aclName, String sessionID ) throws PTException
	{
		// A user with no ACL list is denied outright, even though an empty match further down
		// would allow access.
		if ( user.aclList == null )
		{
			return false;
		}

		Acl[] allAcls = Acl.toArray( user.aclList );
		Acl[] matchingAcls = Acl.getMatchingAcls( allAcls, aclName );

		// No ACL matches the name, so the name is treated as unprotected and access is granted.
		if ( matchingAcls.length == 0 )
		{
			return true;
		}

		String userid = user.userid;
		// A session without a user id is checked under the principal name "anonymous", so ACL
		// entries can grant access to anonymous sessions.
		if ( userid == null )
		{
			userid = "anonymous";
		}

		// Each matching ACL is tried in turn, and the first grant wins. For each ACL the order is:
		// the user id, then everyone, then each configured group.
		for ( int i1 = 0; i1 < matchingAcls.length; i1++ )
		{
			// First check the user
			if ( matchingAcls[i1].checkPermission( userid, Permission.EXECUTE ) )
			{
				return true;
			}

			// Check everone
			if ( matchingAcls[i1].checkPermission( Group.everyone().getName(), Permission.EXECUTE ) )
			{
				return true;
			}

			// Check all configured groups
			String[] groupNames = user.userGroups;
			if ( groupNames != null )
			{
				for ( int i = 0; i < groupNames.length; i++ )
				{
					// A configured group that the server does not know is skipped rather than
					// failing the whole check.
					GroupEntry ge = PTServer.getInstance().getGroup( groupNames[i], null );
					if ( ge == null )
						continue;
					Group group = new Group( ge );

					// The user's own group list is not enough on its own. Membership is confirmed
					// against the server's group entry before the ACL is consulted for that group.
					if ( group.hasMember( userid ) )
					{
						if ( matchingAcls[i1].checkPermission( group.getName(), Permission.EXECUTE ) )
						{
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see dk.melnovex.security.passticket.IAgentValidator#isMemberOfGroup(dk.melnovex.security.passticket.User, java.lang.String, java.lang.String)
	 */
	public boolean isMemberOfGroup( User user, String groupName, String sessionID ) throws PTException
	{
		// Built-in group names are compared without regard to case. "anonymous" applies only when
		// not logged on and "identifiedusers" only when logged on; otherwise the check falls
		// through to the server lookup.
		if ( groupName.equalsIgnoreCase( "anonymous" ) && !user.isLoggedOn )
			return true;
		if ( groupName.equalsIgnoreCase( "identifiedusers" ) && user.isLoggedOn )
			return true;
		if ( groupName.equalsIgnoreCase( "everyone" ) )
			return true;

		// The group is a static group
		GroupEntry ge = PTServer.getInstance().getGroup( groupName, null );
		if ( ge == null )
			return false;
		return ge.getMembers().contains( user.userid );
	}

	/* (non-Javadoc)
	 * @see dk.melnovex.security.passticket.IAgentValidator#isURLAllowed(dk.melnovex.security.passticket.User, java.lang.String, java.lang.String, java.lang.String)
	 */
	public synchronized boolean isURLAllowed( User user, String identifier, String url, String sessionID )
			throws PTException
	{
		// The identifier is ignored, and the URL itself is checked as an ACL name.
		return checkPermission( user, url, sessionID );
	}

	/* (non-Javadoc)
	 * @see dk.melnovex.security.passticket.IAgentValidator#getDefaultAuthType()
	 */
	public int getDefaultAuthType()
	{
		// Fixed value, unaffected by setConfiguration.
		return 12;
	}

	/* (non-Javadoc)
	 * @see dk.melnovex.security.passticket.IAgentValidator#setConfiguration(java.util.Properties)
	 */
	public void setConfiguration( Properties props )
	{
		// Not used
	}

	/* (non-Javadoc)
	 * @see dk.melnovex.security.passticket.IAgentValidator#getStatusText()
	 */
	public String getStatusText()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see dk.melnovex.security.passticket.IAgentValidator#getAclNames(dk.melnovex.security.passticket.User)
	 */
	public String[] getAclNames(User user) throws PTException
	{
		throw new PTException("not supported");
	}

	/* (non-Javadoc)
	 * @see dk.melnovex.security.passticket.IAgentValidator#getGroupNames(dk.melnovex.security.passticket.User)
	 */
	public String[] getGroupNames(User user) throws PTException
	{
		return user.getGroups();
	}
}
