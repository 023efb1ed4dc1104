package dk.melnovex.peer2peer;

public interface ILoginHandler 
{
	/**
	 * Attempt to login the user using the specified credentials
	 * 
	 * @param p
	 * @param userid
	 * @param credentials
	 * @throws LoginException - if the user could not be logged in
	 */
	public abstract void login(Peer p, String userid, Object credentials) throws LoginException;
}
