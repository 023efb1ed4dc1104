package dk.melnovex.portalprotect.admin;

import dk.melnovex.log.Logger;
import dk.melnovex.portalprotect.admin.config.ServerEntry;
import dk.melnovex.security.exception.ConfigServerException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

import org.apache.log4j.spi.LoggingEvent;

/**
 * AdminClient is a front-end for "running" sub-class of ManagedService that is used by client applications.
 * Communication is handled through internal instance of AdminClientImpl
 * @see AdminClientImpl
 * 
 * 
 */
@SuppressWarnings({"unused"})
public class AdminClient
{
	private static final String loggerName = "ADMCLIENT";

	/**
	 * Active client instance
	 */
	private static AdminClientImpl impl;

	public static class Identity implements Serializable
	{
		private static final long serialVersionUID =  1L;
		/**
		 * PortalProtect user session id.
		 */
		public String sessionId;
		/**
		 * Portal user id.
		 */
		public String userid;
		/**
		 * Portal credentials used in conjunction with the user id.
		 */
		public Object credentials;
	}

	/**
	 * For convenience complete identity info
	 */
	private Identity identity;

	protected AdminClient(Identity identity)
	{
		this.identity = identity;
	}

	/**
	 * Based on threat portal configuration, configuration servers and status servers known to the application server will
	 * be probed
	 * 
	 * @return List of servers being part of portal protect configuration and thus accepted for monitoring and configuration
	 * @throws IOException In case of communication error tipping
	 * @throws AdminException In case of other error tipping
	 */
	public Service[] listServices() throws IOException, AdminException
	{
		return impl.listServices(identity);
	}

	public LoggingEvent[] getLoggingEvents(String serverName, LoggingEvent lastRecord) throws IOException, AdminException
	{
		return impl.getLoggingEvents(identity, serverName, lastRecord);
	}

	public ServerEntry[] getConfigurationEntries() throws IOException, AdminException
	{
		return impl.getConfigurationEntries(identity);
	}

	public void createConfigurationServerEntry(String server, String description, String extend, String type) throws IOException, AdminException
	{
		impl.createConfigurationServerEntry(identity, server, description, extend, type);
	}

	public void updateConfigurationServerEntry(String server, String description, String extend, String type) throws IOException, AdminException
	{
		impl.updateConfigurationServerEntry(identity, server, description, extend, type);
	}
	public void deleteConfigurationServerEntry(String server) throws IOException, AdminException
	{
		impl.deleteConfigurationServerEntry(identity, server);
	}

	public void createConfigurationGroupEntry(String server, String group, String description) throws IOException, AdminException
	{
		impl.createConfigurationGroupEntry(identity, server, group, description);
	}

	public void updateConfigurationGroupEntry(String server, String group, String description) throws IOException, AdminException
	{
		impl.updateConfigurationGroupEntry(identity, server, group, description);
	}
	public void deleteConfigurationGroupEntry(String server, String group) throws IOException, AdminException
	{
		impl.deleteConfigurationGroupEntry(identity, server, group);
	}

	public void createConfigurationProperty(String server, String group, String key, String value, String description) throws IOException, AdminException
	{
		impl.createConfigurationProperty(identity, server, group, key, value, description);
	}

	public void updateConfigurationProperty(String server, String group, String key, String value, String description) throws IOException, AdminException
	{
		impl.updateConfigurationProperty(identity, server, group, key, value, description);
	}

	public void deleteConfigurationProperty(String server, String group, String key) throws IOException, AdminException
	{
		impl.deleteConfigurationProperty(identity, server, group, key);
	}

	/**
	 * Given a PortalProtect session get a new instance of portal protect admin client instance based on an id
	 * 
	 * @param ppSessionid
	 * @return new instance of portal protect admin client
	 */
	public static AdminClient getInstance(String ppSessionid) throws ConfigServerException, IOException
	{
		if (impl == null)
		{
			impl = AdminClientImpl.getInstance();
		}

		Identity identity = new Identity();
		identity.sessionId = ppSessionid;

		if (Logger.isDebugEnabled(loggerName))
		{
			Logger.debug(loggerName, "ADMCLIENT40001", "Creating new AdminClient instance session " + ppSessionid);
		}

		return new AdminClient(identity);
	}

	public static AdminClient getInstance(String user, Object credentials) throws ConfigServerException, IOException
	{
		if (impl == null)
		{
			impl = AdminClientImpl.getInstance();
		}
		Identity identity = new Identity();
		identity.userid = user;
		identity.credentials = credentials;
		
		if (Logger.isDebugEnabled(loggerName))
		{
			Logger.debug(loggerName, "ADMCLIENT40002", "Creating new AdminClient instance for user " + user);
		}
		
		return new AdminClient(identity);
	}

	/**
	 * Sets the configuration properties used when the client instance is created.
	 * 
	 * @param props
	 *            configuration properties
	 */
	public static final synchronized void setProperties(Properties props)
	{
		AdminClientImpl.setProperties(props);
	}

	public static void setInstance(AdminClientImpl instance)
	{
		impl =  instance;
	}
}
