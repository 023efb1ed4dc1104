/*
 * Declares authentication types as int constants whose values match the string codes of the
 * same-named AuthType constants, e.g. 18 here and "18" there.
 */
package com.fennotro.security;

public interface AuthTypes {

	public static final int AUTHTYPE_SSLCLIENTCERT = 18;
	public static final int AUTHTYPE_MAERSK_UIDPW = 25;
	/**
	 * Code 29 has no AuthType counterpart, so AuthType.fromValue("29") throws
	 * IllegalArgumentException.
	 */
	public static final int AUTHTYPE_MAERSK_TUXEDOAUTH = 29;

	/** Auth type with impersonation of a user */
	public static final int AUTHTYPE_MAERSK_IMPERSONATE_USER = 32;

	public static final int AUTHTYPE_LOGIN_WITH_ADDITIONAL_SECURITY = 39;

	public static final int AUTHTYPE_FAVQA = 37;
	public static final int AUTHTYPE_PINSAFE = 38;
	public static final int AUTHTYPE_SPNEGO = 26;

}
