package com.fennotro.security;

/**
 * How a person is identified: by GA user id or by SCV person id.
 */
public enum UserType {
	GAUserID,
	SCVPersonID
}
