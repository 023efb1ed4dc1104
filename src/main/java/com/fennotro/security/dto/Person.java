/*
 * Holds a user's id and user type as plain strings, each set and read directly, with no checks.
 */
package com.fennotro.security.dto;

public class Person
{
	private String gaUserId;
	private String userType;

	public String getGaUserId()
	{
		return gaUserId;
	}

	public void setGaUserId(String gaUserId)
	{
		this.gaUserId = gaUserId;
	}

	public String getUserType()
	{
		return userType;
	}

	public void setUserType(String userType)
	{
		this.userType = userType;
	}

}
