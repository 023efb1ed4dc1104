package dk.melnovex.security.utils;

/**
 * Internal constants
 */
public class Constants
{
	/**
	 * Configuration parameter : The root of the portalprotect server.
	 */
	public static final String PORTALPROTECT_HOME = "portalprotect.home";

	/**
	 * Configuration parameter : Name of the server in the configuration-file.
	 */
	public static final String SERVER_NAME = "server.name";

	/**
	 * Configuration parameter : Port-number to which other servers must connect.
	 */
	public static final String SERVER_PORT = "server.port";

	/**
	 * Configuration parameter : Indicator for the configuration to have been updated.
	 */
	public static final String CONFIGURATION_UPDATED = "configuration.updated";

	/**
		* Configuration parameter : List of remote servers to be included in the cluster.
		*/
	public static final String REMOTE_SERVERS = "remote.servers";

	/**
		* Configuration parameter : List of remote servers containing config-files to be includes in the regular cluster.
		*/
	public static final String CONFIG_SERVERS = "config.servers";

	/**
	 * Configuration parameter : List of remote servers which should not be contacted.
	 */
	public static final String EXCLUDE_LIST = "exclude.list";

	public static final int BROADCAST_CLIENT_PORT = 32333;
	public static final int BROADCAST_SERVER_PORT = 32332;
	public static final String BROADCAST_MAGIC_WORD = "gimme the configservers";


	/**
	 * Holds constants only, so it is never instantiated.
	 */
	private Constants()
	{
		
	}
}
