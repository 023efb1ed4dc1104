/*
 * Contract for one peer endpoint as Connections uses it: start and stop its monitoring, report
 * whether it is down and a score where lower is better, record response times, and take
 * configuration and a listener.
 */
package dk.melnovex.managed.service.connection;

import dk.melnovex.security.exception.ConfigurationException;

import java.util.Properties;

public interface Connection {

	public String getName();
	
	public void reset();

	public String toHtml();

	public boolean isDown();

	public long connectionScore();

	public void stop();

	public void start();

	public void setResponse(long timeMillis);

	public void setIsDown(boolean isDown, String message);

	public void setIsDown(boolean isDown, String message, Throwable t);

	public void setConfiguration(Properties config) throws ConfigurationException;

	public void destroy();

	public void setPeerConnectionListener(IPeerConnectionListener listener);

}
