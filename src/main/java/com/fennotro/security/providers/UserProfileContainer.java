package com.fennotro.security.providers;

import java.io.Serializable;
import java.util.Set;

/**
 * Serializable holder of a profile name and the roles of that profile.
 */
public class UserProfileContainer implements Serializable 
{
	private static final long serialVersionUID = 1L;
	private String profileName;
	private String [] roles;
	
	public UserProfileContainer() {}
	
	/**
	 * Copies the set into a new array in the set's iteration order. Later changes to the set do
	 * not affect it.
	 */
	public UserProfileContainer (String name, Set roles) 
	{
		this.profileName = name;
		this.roles = new String [roles.size()];
		roles.toArray(this.roles);
	}
	
	public String getProfileName () { return profileName; }
	/**
	 * Returns the held array itself, not a copy.
	 */
	public String [] getRoles () { return roles; }
}
