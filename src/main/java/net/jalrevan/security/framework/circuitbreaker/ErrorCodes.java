/*
 * Codes passed as the second argument to Logger calls, so each circuit breaker message carries a
 * fixed identifier for its kind of event, such as creation, configuration or state change.
 */
package net.jalrevan.security.framework.circuitbreaker;

class ErrorCodes {
	public static final String CREATION = "CBREAK-I0001"; 
	public static final String NEW_CONFIG = "CBREAK-I0002";
	public static final String STATE_CHANGE = "CBREAK-W0003";
	public static final String FORCE_STATE = "CBREAK-W0004";
	public static final String SERVICELEVEL_TRUNCATED = "CBREAK-I0005";
	public static final String REGISTER_POLICY = "CBREAK-I0006";
	public static final String CONFIGURATION_FAIL = "CBREAK-W0007";
	public static final String GROUP_CHANGE = "CBREAK-I0008";
}
