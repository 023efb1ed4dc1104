package dk.melnovex.security.passticket;

import java.util.Properties;

/**
 * Reqister to this to listen for configuration updates
 * 
 */
public interface IConfigListener
{
	/**
	 * Called when configuration changes Implement this method if you want global configuration updates.
	 * 
	 * @param props The new configuration
	 */
	public void configUpdated( Properties props );

	/**
	 * Called when configuration changes Implement this method if you want global named configuration updates.
	 * 
	 * @param cfgName The name of the configuration
	 * @param props The new configuration
	 */
	public void configUpdated( String cfgName, Properties props );
}
