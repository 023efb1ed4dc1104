package dk.melnovex.security.sessionctrl;

import dk.melnovex.security.passticket.PTException;

import java.io.Serializable;

/**
 * In getStateObject and setStateObject the id comes before the namespace, unlike the order of
 * their parameter docs.
 */
public interface IExtendedAgent
{
	public Object getProxyFor(Class agent);

	/**
	 * Get a state object under the given id and scope from the session object.
	 * @param namespace The namespace
	 * @param id The id to use for the stored object
	 * @return The object from the session object
	 */
	public Object getStateObject(String id, String namespace) throws PTException;

	/**
	 * Set a state object under the given id and scope in the session object.
	 * @param namespace The namespace
	 * @param id The id to use for the stored object
	 * @param object The object to store in the session.
	 */
	public void setStateObject(String id, String namespace, Serializable object) throws PTException;

	/**
	 * Get a string-array of the state objects in the given scope.
	 * @param namespace The name of the namespace to return the states for
	 * @return A string-array of the state objects in the given scope.
	 */
	public String[] getStateObjectKeys(String namespace) throws PTException;
}
