/*
 * Carries a person's identity details: user id, user type, office name, authentication type and a
 * separate person id. Each field is set and read directly, with no validation or default, so an
 * unset field reads as null.
 */
package com.fennotro.security.dto;

import com.fennotro.security.AuthType;
import com.fennotro.security.UserType;

public class PersonId
{
	private String gaUserId;
	/**
	 * Typed as UserType, unlike the String user type kept by Person.
	 */
	private UserType userType;
	private String officeName;
	private AuthType authenticationType;
	private String scvPersonId;

	public String getGaUserId()
	{
		return gaUserId;
	}

	public void setGaUserId(String gaUserId)
	{
		this.gaUserId = gaUserId;
	}

	public UserType getUserType()
	{
		return userType;
	}

	public void setUserType(UserType userType)
	{
		this.userType = userType;
	}

	public String getOfficeName()
	{
		return officeName;
	}

	public void setOfficeName(String officeName)
	{
		this.officeName = officeName;
	}

	public AuthType getAuthenticationType()
	{
		return authenticationType;
	}

	public void setAuthenticationType(AuthType authenticationType)
	{
		this.authenticationType = authenticationType;
	}

	public String getScvPersonId()
	{
		return scvPersonId;
	}

	public void setScvPersonId(String scvPersonId)
	{
		this.scvPersonId = scvPersonId;
	}
}
