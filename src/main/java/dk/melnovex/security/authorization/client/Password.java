/*
 * Checks an entered password against the stored one. On any mismatch it throws PTException with
 * ERROR_INVALIDCREDENTIALS and the same texts, and it returns normally on success. Markers in the
 * strings choose the comparison: a stored value containing "SSHA" goes to
 * PasswordSSHA.checkPassword, one containing "SHA-256" goes to checkSHA256Password, and anything
 * else is compared as plain text.
 */
package dk.melnovex.security.authorization.client;

import dk.melnovex.security.passticket.PTException;

import java.util.Arrays;

import net.jalrevan.security.framework.configuration.ConfigurationParameterBuilder;
import net.jalrevan.security.framework.configuration.StringConfigurationParameter;

public class Password {
	public static final short ERROR_INVALIDCREDENTIALS = 2;
	public static final StringConfigurationParameter hashedPwdUserList = ConfigurationParameterBuilder.getStringConfigurationParameter("hashed.password.user.list", "");
	
	public static void checkPassword(String dbPassword, String enteredPassword, String userId) throws PTException {
		
		// The configured value holds user ids separated by semicolons.
		String[] userList = hashedPwdUserList.get().split(";");
		
		//If user is in list and supplies a hashed password, compare it directly.
		if (enteredPassword.indexOf("SSHA") != -1 && Arrays.asList(userList).contains(userId)) {
			if (!enteredPassword.equals(dbPassword)) {
				throw new PTException("Invalid password", ERROR_INVALIDCREDENTIALS, "User not found or invalid password");
			}
		} else if (dbPassword.indexOf("SSHA") != -1) {
			if (!PasswordSSHA.checkPassword(dbPassword, enteredPassword)) {
				throw new PTException("Invalid password", ERROR_INVALIDCREDENTIALS, "User not found or invalid password");
			}		
		} else if (dbPassword.indexOf("SHA-256") != -1) {
			if (!PasswordSSHA.checkSHA256Password(dbPassword, enteredPassword)) {
				throw new PTException("Invalid password", ERROR_INVALIDCREDENTIALS, "User not found or invalid password");
			}
		} else {
			if (!enteredPassword.equals(dbPassword)) {
				throw new PTException("Invalid password", ERROR_INVALIDCREDENTIALS, "User not found or invalid password");
			}
		}		
	}
}
