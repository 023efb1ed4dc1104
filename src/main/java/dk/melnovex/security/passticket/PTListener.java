/*
 * Callbacks for session creation and removal and for user logon and logoff events.
 */
package dk.melnovex.security.passticket;

public interface PTListener
{
	public void sessionCreated(String sessionID);
	public void sessionRemoved(String sessionID, boolean explicitLogoff);
	public void userLoggedOn(String userSessionID);
	public void userLoggedOff(String userSessionID);
}
