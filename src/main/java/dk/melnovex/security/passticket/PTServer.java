/*
 * Holds the process-wide IPTServer instance and creates it lazily. On first use, getInstance calls
 * createInstance, which reads the server name, config server list and broadcast address from
 * properties, or from a classpath file if the name is missing. It then constructs and initialises
 * a PTAgentImpl and registers it with ConfigurationRegistry. setProperties must run before the
 * first getInstance to affect creation, while setInstance installs an instance directly and skips
 * creation. destroyInstance clears the instance so the next getInstance builds a fresh one.
 */
package dk.melnovex.security.passticket;

import dk.melnovex.log.Logger;
import dk.melnovex.security.Version;
import dk.melnovex.security.exception.ConfigServerException;
import dk.melnovex.security.sessionctrl.IExtendedAgent;

import java.util.Properties;

import net.jalrevan.security.framework.configuration.ConfigurationRegistry;

public final class PTServer {
        private final static String loggerName = "SCAGENT";
	/**
	 * Volatile so that getInstanceNoCreate and shutdown, which read it without locking, see the
	 * latest value.
	 */
	private static volatile IPTServer ptServer;
	public static String version = Version.oneliner();
        /**
         * Property source for createInstance; if it is still null at creation, it is replaced with
         * the system properties.
         */
        private static java.util.Properties props = null;

        private static volatile String serverHostAndPort;

          public static String getServerHostAndPort ()
          {
            return PTServer.serverHostAndPort;
          }

          public static void setServerHostAndPort (String hostAndPort)
          {
            PTServer.serverHostAndPort = hostAndPort;
          }

    public static final synchronized void setInstance(IPTServer _ptServer)
    {
        ptServer = _ptServer;
    }

    /**
     * Only takes effect if called before createInstance runs, because the properties are read
     * once, at creation.
     */
    public static final synchronized void setProperties(Properties p) {
        props = p;
    }

    
    private static IPTServer createInstance() throws java.io.IOException,
                                                     ConfigServerException {
        if (props == null)
          props = System.getProperties();
        //
        String cfgServer = props.getProperty("portalprotect.config.servers");
        String serverName = props.getProperty("portalprotect.server.name");
        String broadcastAddress = props.getProperty("portalprotect.broadcast.address");
        //
        if (serverName == null) {
            java.io.InputStream is = null;
            try {
                is = PTServer.class.getResourceAsStream("/config/ptserver.properties");
                if (is == null)
                    is = PTServer.class.getResourceAsStream("/ptserver.properties");
                //
                if (is != null) {
                    // This local table shadows the static props field, so the file's contents are
                    // not kept beyond this block.
                    Properties props = new java.util.Properties();
                    props.load(is);
                    is.close();
	            // All three values are replaced from the file, so any config server or broadcast
	            // address given in the properties is discarded, and keys absent from the file
	            // become null.
	            serverName = props.getProperty("server.name");
                    cfgServer = props.getProperty("config.servers");
                    broadcastAddress = props.getProperty("broadcast.address");
                }
            } 
            catch (java.io.IOException e) {
                Logger.error(loggerName, "SCAGENT00001",
                             "Configuration or classpath error",
                             "Could not load PTS configuration file ptserver.properties",
                             e);
            }
        }
        // A missing or empty name is not fatal: it is logged, printed to stderr and replaced with
        // "unspecified", so creation continues.
        if (serverName == null || serverName.length() == 0){
            Logger.error(loggerName, "SCAGENT00002",
                                    "Configuration or classpath error",
                                    "The system property server.name must be set to the " +
                                    "name of this server");
            System.err.println("**********************************************************************");
            System.err.println("**********************************************************************");
            System.err.println("The system property server.name must be set to the name of this server");
            System.err.println("**********************************************************************");
            System.err.println("**********************************************************************");
            serverName = "unspecified";
        }
        PTAgentImpl agent = new PTAgentImpl (serverName, cfgServer, broadcastAddress);
        agent.init();
        // Assigned before the registry init so that call can use the instance; if the registry
        // init throws, getInstance resets the field to null.
        ptServer = agent;
        ConfigurationRegistry.getInstance().init(ptServer);
        return ptServer;
    }

    public static final IPTServer getInstanceNoCreate() {
        return ptServer;
    }

	/**
	 * Synchronized so only one caller runs createInstance. Any Throwable from creation is logged
	 * and swallowed, leaving the field null, so callers must expect a null return; a later call
	 * will try to create it again.
	 */
	public static final synchronized IPTServer getInstance() {
		try {
			if (ptServer == null) {
                            if (ptServer == null) {
                                createInstance();
                            }
			}
		}
		catch (Throwable e) {
			Logger.error (loggerName, "SCAGENT00003", "Unknown error, contact support",
				"Exception creating PTServerImpl - passticket server unavailable", e);
			ptServer = null;
		}
		return ptServer;
	}

	/**
	 * Throws ClassCastException if the current instance does not implement IExtendedAgent; a null
	 * instance passes through as null.
	 */
	public static final IExtendedAgent getExtendedInstance() {
		return (IExtendedAgent)getInstance();
	}

	public static final void shutdown()
	{
		// Stops the agent but keeps the reference, so a later getInstance returns the stopped
		// agent rather than creating a new one; instances that are not PTAgentImpl are left alone.
		if (ptServer != null)
			if (ptServer instanceof PTAgentImpl)
				((PTAgentImpl)ptServer).stop();
	}
	
	/**
	 * Requires the current instance to be a non-null PTAgentImpl because of the unchecked cast;
	 * once the field is cleared, the next getInstance builds a new one.
	 */
	public static final synchronized void destroyInstance() {
		((dk.melnovex.security.passticket.PTAgentImpl)ptServer).doShutdown();
		ptServer = null;
	}
}
