/*
 * Callback with two notifications, connected and disconnected, each given a connection name.
 */
package dk.melnovex.managed.service.connection;

public interface IPeerConnectionListener {

	public void connected(String name);

	public void disconnected(String name);
}
