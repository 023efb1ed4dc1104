/*
 * Enumerates authentication types, each paired with a numeric code kept as a string, with lookup
 * from a code back to its constant.
 */
package com.fennotro.security;

public enum AuthType {

		
	AUTHTYPE_LOGIN_WITH_ADDITIONAL_SECURITY ("39"),
	AUTHORIZATIONTYPE_MAERSK ("12"),
	AUTHTYPE_FAVQA ("37"),
	AUTHTYPE_MAERSK_IMPERSONATE_USER ("32"),
	AUTHTYPE_PINSAFE ("38"),
	AUTHTYPE_SPNEGO ("26"),
	AUTHTYPE_MAERSK_UIDPW ("25"),
	AUTHTYPE_SSLCLIENTCERT ("18"),
	AUTHTYPE_UNKNOWN ("0"),
	;
	
	private String value;

	AuthType(String v) {
		value = v;
	}

	public String getValue(){
		return value;
	}
	/**
	 * Scans every constant in declaration order; a null or unmatched code reaches the end and
	 * throws IllegalArgumentException carrying that code.
	 */
	public static AuthType fromValue(String v) {
		for (AuthType c: AuthType.values()) {
			if (c.value.equals(v))
				return c;
		}
		throw new IllegalArgumentException(v);
	}
}
