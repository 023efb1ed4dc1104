/*
 * Login failure whose message LoginCommandHandler copies into the reply's reason.
 */
package dk.melnovex.peer2peer;

import dk.melnovex.security.passticket.PTException;

import java.io.Serializable;

public class LoginException extends PTException implements Serializable 
{
	private static final long serialVersionUID = 98598648585345345L;
	public LoginException(String why) {
		super(why);
	}
}
