package dk.melnovex.portalprotect.admin;

import dk.melnovex.log.Logger;
import dk.melnovex.managed.service.client.ManagedService;
import dk.melnovex.peer2peer.Peer;
import dk.melnovex.portalprotect.admin.cmd.client.GetConfigurationCommand;
import dk.melnovex.portalprotect.admin.cmd.client.GetLogEntriesCommand;
import dk.melnovex.portalprotect.admin.cmd.client.ListServicesCommand;
import dk.melnovex.portalprotect.admin.cmd.client.UpdateConfigurationCommand;
import dk.melnovex.portalprotect.admin.config.ServerEntry;
import dk.melnovex.security.exception.ConfigServerException;
import dk.melnovex.security.exception.ConfigServerInternalError;
import dk.melnovex.security.exception.ConfigurationException;
import dk.melnovex.security.exception.InvalidNameException;
import dk.melnovex.security.passticket.PTServer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.spi.LoggingEvent;

/**
 * AdminClientImpl is the "running" sub-class of ManagedService that is used by a client application.
 * @see ManagedService 
 * 
 * 
 */
public class AdminClientImpl extends ManagedService
{

	private static final String loggerName = "SCAGENT";

	/**
	 * Singleton instance of the controlling agent.
	 */
	private static volatile AdminClientImpl self = null;

	/**
	 * Configuration properties.
	 */
	private static Properties props;

	/**
	 * @param serverName
	 * @param configurationServers
	 * @param broadcastAddress
	 * @throws InvalidNameException
	 */
	public AdminClientImpl(String serverName, String configurationServers, String broadcastAddress)
			throws InvalidNameException
	{
		super(serverName, configurationServers, broadcastAddress);
	}

	/* (non-Javadoc)
	 * @see dk.melnovex.managed.service.client.ManagedService#configUpdated(java.lang.String)
	 */
	@Override
	public void configUpdated(String svc) throws ConfigurationException
	{
	}

	/**
	 * Retrieve configuration server peer
	 * 
	 * @return peer for communications
	 */
	protected Peer getAdminPeer() throws AdminException
	{
		try
		{
			return super.getConfigurationPeer();
		}
		catch (ConfigServerInternalError csie)
		{
			throw new AdminException(csie.toString(), 0, csie);
		}
	}

	/**
	 * Based on threat portal configuration, configuration servers and status servers known to the application server will
	 * be probed
	 * 
	 * @return List of servers being part of portal protect configuration and thus accepted for monitoring and configuration
	 * @throws IOException In case of communication error tipping
	 * @throws AdminException In case of other error tipping
	 */
	public Service[] listServices(AdminClient.Identity identity) throws IOException, AdminException
	{
		ListServicesCommand cmd = new ListServicesCommand();
		cmd.identity = identity;

		// Send message synchronously to server and wait for reply.
		cmd = (ListServicesCommand) getAdminPeer().sendAndWait(cmd);
		if (cmd.exception != null)
		{
			throw cmd.exception;
		}
		else
		{
			return cmd.services;
		}
	}

	public LoggingEvent[] getLoggingEvents(AdminClient.Identity identity, String serverName, LoggingEvent lastRecord)
			throws IOException, AdminException
	{
		GetLogEntriesCommand cmd = new GetLogEntriesCommand(serverName, lastRecord);
		cmd.identity = identity;

		// Send message synchronously to server and wait for reply.
		cmd = (GetLogEntriesCommand) getAdminPeer().sendAndWait(cmd);
		if (cmd.exception != null)
		{
			throw cmd.exception;
		}
		else
		{
			return cmd.logRecords;
		}
	}

	public ServerEntry[] getConfigurationEntries(AdminClient.Identity identity) throws IOException, AdminException
	{
		GetConfigurationCommand cmd = new GetConfigurationCommand();
		cmd.identity = identity;

		// Send message synchronously to server and wait for reply.
		cmd = (GetConfigurationCommand) getAdminPeer().sendAndWait(cmd);
		if (cmd.exception != null)
		{
			throw cmd.exception;
		}
		else
		{
			return cmd.servers;
		}
	}

	
	public void createConfigurationServerEntry(AdminClient.Identity identity, String server, String description, String extend, String type)
	throws IOException, AdminException
	{
		UpdateConfigurationCommand cmd = new UpdateConfigurationCommand();
		cmd.identity = identity;
		cmd.command = 1; // Add server
		cmd.server = server;
		cmd.description = description;
		cmd.extend = extend;
		cmd.type = type;

		// Send message synchronously to server and wait for reply.
		cmd = (UpdateConfigurationCommand) getAdminPeer().sendAndWait(cmd);
		checkForErrors(cmd);
	}

	public void updateConfigurationServerEntry(AdminClient.Identity identity, String server, String description, String extend, String type)
	throws IOException, AdminException
	{
		UpdateConfigurationCommand cmd = new UpdateConfigurationCommand();
		cmd.identity = identity;
		cmd.command = 2; // Update server
		cmd.server = server;
		cmd.description = description;
		cmd.extend = extend;
		cmd.type = type;

		// Send message synchronously to server and wait for reply.
		cmd = (UpdateConfigurationCommand) getAdminPeer().sendAndWait(cmd);
		checkForErrors(cmd);
	}

	public void deleteConfigurationServerEntry(AdminClient.Identity identity, String server)
	throws IOException, AdminException
	{
		UpdateConfigurationCommand cmd = new UpdateConfigurationCommand();
		cmd.identity = identity;
		cmd.command = 3; // Delete server
		cmd.server = server;

		// Send message synchronously to server and wait for reply.
		cmd = (UpdateConfigurationCommand) getAdminPeer().sendAndWait(cmd);
		checkForErrors(cmd);
	}

	public void createConfigurationGroupEntry(AdminClient.Identity identity, String server, String group, String description)
	throws IOException, AdminException
	{
		UpdateConfigurationCommand cmd = new UpdateConfigurationCommand();
		cmd.identity = identity;
		cmd.command = 4; // Add group
		cmd.server = server;
		cmd.group = group;
		cmd.description = description;

		// Send message synchronously to server and wait for reply.
		cmd = (UpdateConfigurationCommand) getAdminPeer().sendAndWait(cmd);
		checkForErrors(cmd);
	}

	public void updateConfigurationGroupEntry(AdminClient.Identity identity, String server, String group, String description)
	throws IOException, AdminException
	{
		UpdateConfigurationCommand cmd = new UpdateConfigurationCommand();
		cmd.identity = identity;
		cmd.command = 5; // Update group
		cmd.server = server;
		cmd.group = group;
		cmd.description = description;

		// Send message synchronously to server and wait for reply.
		cmd = (UpdateConfigurationCommand) getAdminPeer().sendAndWait(cmd);
		checkForErrors(cmd);
	}
	public void deleteConfigurationGroupEntry(AdminClient.Identity identity, String server, String group)
	throws IOException, AdminException
	{
		UpdateConfigurationCommand cmd = new UpdateConfigurationCommand();
		cmd.identity = identity;
		cmd.command = 6; // Delete group
		cmd.server = server;
		cmd.group = group;

		// Send message synchronously to server and wait for reply.
		cmd = (UpdateConfigurationCommand) getAdminPeer().sendAndWait(cmd);
		checkForErrors(cmd);
	}

	public void createConfigurationProperty(AdminClient.Identity identity, String server, String group, String key, String value, String description)
	throws IOException, AdminException
	{
		UpdateConfigurationCommand cmd = new UpdateConfigurationCommand();
		cmd.identity = identity;
		cmd.command = 7; // Add property
		cmd.server = server;
		cmd.group = group;
		cmd.key = key;
		cmd.value = value;
		cmd.description = description;

		// Send message synchronously to server and wait for reply.
		cmd = (UpdateConfigurationCommand) getAdminPeer().sendAndWait(cmd);
		checkForErrors(cmd);
	}

	public void updateConfigurationProperty(AdminClient.Identity identity, String server, String group, String key, String value, String description)
	throws IOException, AdminException
	{
		UpdateConfigurationCommand cmd = new UpdateConfigurationCommand();
		cmd.identity = identity;
		cmd.command = 8; // Update property
		cmd.server = server;
		cmd.group = group;
		cmd.key = key;
		cmd.value = value;
		cmd.description = description;

		// Send message synchronously to server and wait for reply.
		cmd = (UpdateConfigurationCommand) getAdminPeer().sendAndWait(cmd);
		checkForErrors(cmd);
	}

	public void deleteConfigurationProperty(AdminClient.Identity identity, String server, String group, String key)
	throws IOException, AdminException
	{
		UpdateConfigurationCommand cmd = new UpdateConfigurationCommand();
		cmd.identity = identity;
		cmd.command = 9; // Delete property
		cmd.server = server;
		cmd.group = group;
		cmd.key = key;

		// Send message synchronously to server and wait for reply.
		cmd = (UpdateConfigurationCommand) getAdminPeer().sendAndWait(cmd);
		checkForErrors(cmd);
	}

	public String getStatusText()
	{
		return "Admin client status";
	}

	/**
	 * Returns singleton instance of return class
	 * 
	 * @return the singleton instance, created on first use
	 * @throws ConfigServerException
	 */
	public static AdminClientImpl getInstance() throws ConfigServerException, IOException
	{
		if (self != null)
			return self;
		synchronized (AdminClientImpl.class)
		{
			if (self == null)
			{
				createInstance();
			}
			return self;
		}
	}

	/**
	 * Sets the configuration properties used when the singleton instance is created.
	 * 
	 * @param props
	 *            configuration properties
	 */
	public static final synchronized void setProperties(Properties props)
	{
		AdminClientImpl.props = props;
	}

	private static void createInstance() throws IOException, ConfigServerException
	{
		if (props == null)
		{
			props = System.getProperties();
		}
		String cfgServer = props.getProperty("portalprotect.config.servers");
		String serverName = props.getProperty("portalprotect.server.name");
		String broadcastAddress = props.getProperty("portalprotect.broadcast.address");
		if (serverName == null)
		{
			try
			{
				// Fall back to ptserver.properties on the classpath
				InputStream is = PTServer.class.getResourceAsStream("/config/ptserver.properties");
				if(is == null)
					is = PTServer.class.getResourceAsStream("/ptserver.properties");
				if (is != null)
				{
					Properties props = new Properties();
					props.load(is);
					is.close();
					serverName = props.getProperty("server.name");
					cfgServer = props.getProperty("config.servers");
					broadcastAddress = props.getProperty("broadcast.address");
				}
			}
			catch (IOException ioe)
			{
				Logger.error(loggerName, "SCAGENT00001", "Configuration or classpath error",
						"Could not load PTS configuration file ptserver.properties", ioe);
				// For the moment don't throw exception
			}
		}
		if (serverName == null || serverName.length() == 0)
		{
			Logger.error(loggerName, "SCAGENT00002", "Configuration or classpath error",
					"The system property server.name must be set to the name of this server");
			System.err.println("**********************************************************************");
			System.err.println("**********************************************************************");
			System.err.println("The system property server.name must be set to the name of this server");
			System.err.println("**********************************************************************");
			System.err.println("**********************************************************************");
			serverName = "unspecified";
		}

		AdminClientImpl instance = new AdminClientImpl(serverName, cfgServer, broadcastAddress);
		instance.init();
		self = instance;
	}

	private void checkForErrors(UpdateConfigurationCommand cmd) throws AdminException
	{
		if (cmd.exception != null)
		{
			throw cmd.exception;
		}
		if (cmd.errorCode == 0)
		{
			return;
		}

		switch (cmd.errorCode)
		{
			case AdminException.ERROR_CONFIG_SERVER_DID_NOT_EXIST:
				throw new AdminException("The server " + cmd.server + " did not exist", cmd.errorCode);

			case AdminException.ERROR_CONFIG_SERVER_ALREADY_EXIST:
				throw new AdminException("The server " + cmd.server + " already exists", cmd.errorCode);

			case AdminException.ERROR_CONFIG_GROUP_DID_NOT_EXIST:
				throw new AdminException("The group " + cmd.group + " did not exist", cmd.errorCode);

			case AdminException.ERROR_CONFIG_GROUP_ALREADY_EXIST:
				throw new AdminException("The group " + cmd.group + " already exists", cmd.errorCode);

			case AdminException.ERROR_CONFIG_PROPERTY_DID_NOT_EXIST:
				throw new AdminException("The property " + cmd.key + " did not exist", cmd.errorCode);

			case AdminException.ERROR_CONFIG_PROPERTY_ALREADY_EXIST:
				throw new AdminException("The property " + cmd.key + " already exists", cmd.errorCode);
			default:
				throw new AdminException("General error updating configuration", cmd.errorCode);
		}
	}

}
