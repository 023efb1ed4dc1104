/*
 * Checks permissions, group membership and URLs against ACL, group and protected-URL entries
 * fetched through PTServer. Permission names take the form "permission.acl", and only a direct
 * user id match in the named permission grants access. URL checks keep a name-sorted copy of the
 * protected list for one identifier. That copy is refetched every five minutes or when the
 * identifier changes. The URL is tried as an exact match first and then as a wildcard prefix, and
 * the matched entry's principals are compared with the user id or checked as group names.
 */
package dk.melnovex.security.passticket;

import dk.melnovex.security.authorization.client.ACLEntry;
import dk.melnovex.security.authorization.client.GroupEntry;
import dk.melnovex.security.authorization.client.PermissionEntry;
import dk.melnovex.security.authorization.client.URLEntry;

import java.util.Enumeration;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Category;

public class PDValidator implements IAgentValidator
{
	/**
	 * The category is named after DefaultValidator, so this class logs under that name.
	 */
	private static Category	cat	= Category.getInstance( DefaultValidator.class.getName() );
	
	/**
	 * The fetch time, cached list and identifier are read and updated only inside the synchronized
	 * isURLAllowed. A fetch time of zero forces the first fetch.
	 */
	long 					timeOfUrlRetrieval;
	private URLEntry[]		protectedUrls;
	private String			protectedUrlsIdentifier;
	/**
	 * 300000 ms is five minutes between forced refetches of the protected URL list.
	 */
	private static int		URL_REFRESH_TIMER		= 300000;
	
	
	public boolean checkPermission( User user, String aclName, String sessionID )
			throws PTException
	{
		// The split is at the first dot, so "read.orders.v2" gives permission "read" and ACL
		// "orders.v2". An index of 0 or -1 (a leading dot or no dot) is rejected.
		int idx = aclName.indexOf( '.' );
		if ( idx <= 0 )
		{
			cat.warn( "No permission name found in ACL name, format is permission.acl" );
			throw new PTException( "No permission name found in ACL name, format is permission.acl" );
		}

		String permission = aclName.substring( 0, idx );
		aclName = aclName.substring( idx + 1 );

		// Get ACL entry
		ACLEntry acl = PTServer.getInstance().getACL( aclName, null );

		if ( acl == null )
		{
			cat.warn( "ACL " + aclName + " not found" );
			throw new PTException( "ACL " + aclName + " not found" );
		}

		Enumeration elems = acl.getPermissions().elements();
		while ( elems.hasMoreElements() )
		{
			PermissionEntry pe = (PermissionEntry)elems.nextElement();
			// Only the first permission with this name is examined. Members are matched only
			// against the user id, with no group or prefix forms.
			if ( pe.getName().equals( permission ) )
			{
				// Named permission is found, check for user
				String[] members = pe.getMembers();
				for ( int i = 0; i < members.length; i++ )
				{					
					if ( members[i].equals( user.userid ) )
					{
						return true;
					}
				}
				cat.warn( "Permission " + aclName + " denied for session " + sessionID );
				return false;
			}
		}

		// An ACL that lacks the named permission denies access.
		cat.warn( "Permission " + aclName + " denied for session " + sessionID );

		return false;
	}
	
	public boolean isMemberOfGroup( User user, String groupName, String sessionID )
			throws PTException
	{
		// Get group entry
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
	
	public synchronized boolean isURLAllowed( User user, String identifier, String url, String sessionID ) throws PTException
	{
		// Lowercase url
		url = url.toLowerCase();
		
		// Get url list every REFRESH_TIMER ms, and when the identifier changes
		if (timeOfUrlRetrieval==0L || (timeOfUrlRetrieval + URL_REFRESH_TIMER) < System.currentTimeMillis()
				|| !Objects.equals(identifier, protectedUrlsIdentifier))
		{
			// The list is sorted by name so that the backward wildcard scan meets more specific
			// prefixes first.
			protectedUrls = PTServer.getInstance().getProtectedURLs(identifier);
			protectedUrlsIdentifier = identifier;
			timeOfUrlRetrieval = System.currentTimeMillis();
			if ( protectedUrls != null )
				quicksort(protectedUrls, 0, protectedUrls.length - 1);
		}

		// No protected list for the identifier means every URL is allowed.
		if ( protectedUrls == null )
			return true;
	
		boolean found = false;
		int ofs = 0;
		// Look for exact match
		for ( int i = 0; !found && i < protectedUrls.length; i++ )
		{
			// The exact match is case-insensitive, and the first match in sorted order is kept.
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
		
		// A URL matched by no entry is not protected and is allowed.
		if ( !found )
			return true;

		Vector principals = protectedUrls[ofs].getPrincipals();
		int count = principals.size();
		for ( int i = 0; i < count; i++ )
		{
			// Each principal is tried first as a user id and then as a group name through the
			// server lookup.
			String principal = principals.elementAt(i).toString();
			if ( user.userid != null && user.userid.equals( principal ) )
				return true;
			if ( isMemberOfGroup( user, principal, sessionID ) )
				return true;
		}
		// The URL matched an entry, but no principal granted access.
		return false;
	}
	
	public int getDefaultAuthType()
	{
		return 6;
	}
	
	public void setConfiguration( Properties props )
	{

	}

	/**
	 * Sorts a list with an quick sort implementation
	 */

	private static void quicksort( URLEntry[] a, int lo0, int hi0 )
	{
		// This is a Hoare-style partition around the middle element's name: elements that are
		// smaller move left and larger ones move right.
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
		// The bounds are reordered so that lo is not past hi before the recursive calls.
		if ( hi < lo )
		{
			int T = hi;
			hi = lo;
			lo = T;
		}
		quicksort( a, lo0, lo );
		// When lo is still lo0, the left call handles only one element, so the right call starts
		// at lo+1 to shrink the range and end the recursion.
		quicksort( a, lo == lo0 ? lo + 1 : lo, hi0 );
	}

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
		throw new PTException("not supported");
	}
}
