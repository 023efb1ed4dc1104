/*
 * Constants giving the single-digit string codes for three kinds of user.
 */
package dk.melnovex.security.passticket;

public interface UserTypes {
	public final static String INTERNAL_SYSTEM_USER = "2";
	public final static String EXTERNAL_SYSTEM_USER = "5";
	public final static String THIRD_PARTY_USER = "7";
}
