package dk.melnovex.managed.service.client;

/**
 * Callback whose serverStarted is invoked when the server has started.
 */
public interface ManagedServiceEventListener
{

	/**
	 * Called when the server has been started.
	 */
	public void serverStarted();
}
