package dk.melnovex.security.passticket;

import dk.melnovex.security.authorization.client.ACLEntry;
import dk.melnovex.security.authorization.client.GroupEntry;
import dk.melnovex.security.authorization.client.PermissionEntry;
import dk.melnovex.security.authorization.client.URLEntry;
import dk.melnovex.security.utils.UniqueId;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Default security validator implementation.
 *
 */
public class DefaultValidator implements IAgentValidator
{
	private static Category	cat	= Category.getInstance( DefaultValidator.class.getName() );

	long					timeOfUrlRetrieval;
	private URLEntry[]		protectedUrls;
	private String			protectedUrlsIdentifier;

	private boolean			disableEnvironmentCheck	= false;

	private Hashtable		environmentAliasList	= new Hashtable(); // mapping
																		// text->int
																		// (ex
																		// "ll"->2
																		// )

	private int				defaultAuthType			= 6;

	private static int		URL_REFRESH_TIMER		= 300000;

	public boolean checkPermission( User user, String aclName, String sessionID )
			throws PTException
	{
		int idx = aclName.lastIndexOf( '.' );
		if ( idx <= 0 )
		{
			cat.warn( "No permission name found in ACL name, format is acl.permission" );
			throw new PTException( "No permission name found in ACL name, format is acl.permission" );
		}

		String permission = aclName.substring( idx + 1 );
		aclName = aclName.substring( 0, idx );

		// Get ACL entry
		ACLEntry acl = PTServer.getInstance().getACL( aclName, null );

		if ( acl == null )
		{
			cat.warn( "ACL " + aclName + " not found" );
			throw new AclNotFoundException( "ACL " + aclName + " not found" );
		}

		Enumeration enumerator = acl.getPermissions().elements();
		while ( enumerator.hasMoreElements() )
		{
			PermissionEntry pe = (PermissionEntry)enumerator.nextElement();
			if ( pe.getName().equals( permission ) )
			{
				// Named permission is found, check for user/uid/group
				String[] members = pe.getMembers();
				String name = null;
				for ( int i = 0; i < members.length; i++ )
				{
					name = members[i];

					if ( members[i].equals( user.userid ) )
					{
						return true;
					}
					else if ( name.startsWith( "uid:" ) )
					{
						if ( name.substring( 4 ).equals( user.customerID ) )
							return true;
					}
					else if ( isMemberOfGroup( user, name, sessionID ) )
					{
						return true;
					}
				}
				cat.warn( "Permission " + aclName + "." + permission + " denied for session " + sessionID
						+ ", user: " + user.userid );
				return false;
			}
		}

		return true;
	}

	public boolean isMemberOfGroup( User user, String groupName, String sessionID )
			throws PTException
	{
		// Strip environment id from ACL name, if the name contains
		// a name separated by @ (name@2)
		int idx = groupName.lastIndexOf( '@' );
		if ( idx > 0 )
		{
			// Strip and verify
			try
			{
				if ( !disableEnvironmentCheck )
				{
					// Create decoded unique id from sessionID
					UniqueId uid = new UniqueId( sessionID );

					// Get environment of group
					String checkId = groupName.substring( idx + 1 );

					// Check for alias
					String aliasId = (String)environmentAliasList.get( checkId );
					if ( aliasId != null )
						checkId = aliasId;

					// Match environment id
					int environmentId = Integer.parseInt( checkId );
					if ( uid.getEnvironmentID() != environmentId )
					{
						cat.warn( "Access to group " + groupName + " failed, because user had environment "
								+ uid.getEnvironmentID() );
						return false;
					}
				}

				// Success so strip environment info from ACL
				groupName = groupName.substring( 0, idx );
			}
			catch ( Exception e )
			{
				cat.error( "Invalid environment specified in check of group: " + groupName
						+ " - access was denied" );
				return false;
			}
		}

		// Strip authentication level from ACL name, if the name contains
		// a name separated by . (name.2)
		idx = groupName.lastIndexOf( '.' );
		if ( idx > 0 )
		{
			// Strip and verify
			try
			{
				// Match authentication level
				int level = Integer.parseInt( groupName.substring( idx + 1 ) );
				if ( user.authenticationLevel < level )
				{
					cat.warn( "Access to group " + groupName + " failed, because user had authentication level "
							+ user.authenticationLevel );
					return false;
				}

				// Success so strip authentication level info from ACL
				groupName = groupName.substring( 0, idx );
			}
			catch ( Exception e )
			{
			}
		}

		if ( groupName.equals( "pp_everyone" ) || groupName.equals( "everyone" ) )
		{
			return true;
		}

		if ( groupName.equals( "pp_identifiedusers" ) )
		{
			return user.isLoggedOn;
		}

		if ( groupName.equals( "pp_anonymous" ) )
		{
			return !user.isLoggedOn;
		}

		// The group is a static group
		// check group list in the user object
		String[] groups = user.getGroups();

		if ( groups == null )
		{
			// The group list is not prefilled, check server
			GroupEntry group = PTServer.getInstance().getGroup( groupName, null );

			if ( group == null )
			{
				// Group does not exist
				cat.warn( "Group " + groupName + " not found" );
				return false;
			}

			// Get list of members and check for user
			return group.getMembers().contains( user.userid );
		}
		else
		{
			// Check the groups prefilled in the user object
			// if the group name matches one of them then the
			// user belongs to the group otherwise not
			for ( int i = 0; i < groups.length; i++ )
				if ( groupName.equals( groups[i] ) )
					return true;

			return false;
		}
	}

	/* (non-Javadoc)
	 * @see dk.melnovex.security.passticket.IAgentValidator#isURLAllowed(dk.melnovex.security.passticket.User, java.lang.String, java.lang.String, java.lang.String)
	 */
	public synchronized boolean isURLAllowed( User user, String identifier, String url, String sessionID )
			throws PTException
	{
		// Lowercase url
		url = url.toLowerCase();

		// Get url list every REFRESH_TIMER ms, and when the identifier changes
		if (timeOfUrlRetrieval==0L || (timeOfUrlRetrieval + URL_REFRESH_TIMER) < System.currentTimeMillis()
				|| !Objects.equals(identifier, protectedUrlsIdentifier))
		{
			protectedUrls = PTServer.getInstance().getProtectedURLs(identifier);
			protectedUrlsIdentifier = identifier;
			timeOfUrlRetrieval = System.currentTimeMillis();
			if ( protectedUrls != null )
				quicksort(protectedUrls, 0, protectedUrls.length - 1);
		}

		if ( protectedUrls == null )
			return true;

		boolean found = false;
		int ofs = 0;
		// Look for exact match
		for ( int i = 0; !found && i < protectedUrls.length; i++ )
		{
			if ( protectedUrls[i].getName().toLowerCase().equals( url ) )
			{
				found = true;
				ofs = i;
			}
		}

		// Look for wild card match
		for ( int i = protectedUrls.length - 1; !found && i >= 0; i-- )
		{
			String check = protectedUrls[i].getName().toLowerCase();
			int len = check.length();
			if ( check.charAt( len - 1 ) == '*' && url.startsWith( check.substring( 0, len - 1 ) ) )
			{
				found = true;
				ofs = i;
			}
		}

		if ( !found )
			return true;

		Vector principals = protectedUrls[ofs].getPrincipals();
		int count = principals.size();
		for ( int i = 0; i < count; i++ )
		{
			if ( user.userid != null && user.userid.equals( principals.elementAt( i ).toString() ) )
				return true;
			if ( isMemberOfGroup( user, principals.elementAt( i ).toString(), sessionID ) )
				return true;
		}

		return false;
	}

	/* (non-Javadoc)
	 * @see dk.melnovex.security.passticket.IAgentValidator#getDefaultAuthType()
	 */
	public int getDefaultAuthType()
	{
		return defaultAuthType;
	}

	public void setConfiguration( Properties props )
	{
		String str = props.getProperty( "disableEnvironmentCheck", "false" );

		if ( props.getProperty( "defaultAuthenticationType" ) != null )
			defaultAuthType = Integer.parseInt( props.getProperty( "defaultAuthenticationType" ) );

		disableEnvironmentCheck = str.equalsIgnoreCase( "true" );

		try
		{
			Hashtable aliasList = new Hashtable();
			str = props.getProperty( "environmentAliasList", "" );
			StringTokenizer st = new StringTokenizer( str, ";" );
			while ( st.hasMoreTokens() )
			{
				StringTokenizer st1 = new StringTokenizer( st.nextToken(), "=" );
				String key = st1.nextToken();
				String value = st1.nextToken();

				aliasList.put( key, value );
			}
			environmentAliasList = aliasList;
		}
		catch ( Throwable t )
		{
			cat.error( "Unable to parse environmentAliasList", t );
		}
	}

	/**
	 * Sorts a list with an quick sort implementation
	 */

	private static void quicksort( URLEntry[] a, int lo0, int hi0 )
	{
		int lo = lo0;
		int hi = hi0;
		if ( lo >= hi )
		{
			return;
		}
		URLEntry mid = a[(lo + hi) / 2];
		while ( lo < hi )
		{
			while ( lo < hi && a[lo].getName().compareTo( mid.getName() ) < 0 )
			{
				lo++;
			}
			while ( lo < hi && a[hi].getName().compareTo( mid.getName() ) > 0 )
			{
				hi--;
			}
			if ( lo < hi )
			{
				URLEntry T = a[lo];
				a[lo] = a[hi];
				a[hi] = T;
				lo++;
				hi--;
			}
		}
		if ( hi < lo )
		{
			int T = hi;
			hi = lo;
			lo = T;
		}
		quicksort( a, lo0, lo );
		quicksort( a, lo == lo0 ? lo + 1 : lo, hi0 );
	}

	public String getStatusText()
	{
		StringBuffer sb = new StringBuffer();
		sb.append( "<p><b>Default Validator metrics</b>" );
		sb.append( "<br>&nbsp;&nbsp;defaultAuthenticationType: " + defaultAuthType );
		sb.append( "<br>&nbsp;&nbsp;disableEnvironmentCheck: " + disableEnvironmentCheck );
		sb.append( "</p>" );
		return sb.toString();
	}

	public String[] getAclNames(User user) throws PTException
	{
		throw new PTException("not supported");
	}

	public String[] getGroupNames(User user) throws PTException
	{
		return user.getGroups();
	}
}
