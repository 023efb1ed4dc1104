package dk.melnovex.managed.service.client;

import dk.melnovex.security.confstat.cmds.client.RemoteServiceInfo;
import dk.melnovex.security.confstat.cmds.client.ServiceState;
import dk.melnovex.security.exception.ConfigServerException;
import dk.melnovex.security.exception.ConfigurationException;
import dk.melnovex.security.exception.InvalidNameException;
import dk.melnovex.statistics.Statistics;

import java.util.Properties;

/**
 * This is the interface for the managed object serving as a delegate between the Confstat client and the remote managed service.
 */
public interface IManagedService
{
	public void init() throws ConfigServerException;

	/**
	 * Like init(), declares ConfigServerException, so callers must handle it whichever overload
	 * they use.
	 */
	public void init(boolean waitforInitialConfiguration) throws ConfigServerException;

	/**
	 * Forcefully disconnects the service and attempts to bring it to shutdown state.
	 *
	 */
	public void doDisconnect();

	/**
	 * Instructs the managed service to shut down.
	 */
	public void doShutdown();

	public void doStart();

	public void setVerbose(boolean v);

	public boolean getVerbose();

	public void doStop();

	public void doRestart();

	public String getName();

	public RemoteServiceInfo getServiceInfoDetails();

	/**
	 * Takes a nickname. Which service it describes is decided by the implementation.
	 */
	public RemoteServiceInfo getServiceInfoDetails(String nicKName);

	public void updateSystemConfiguration(String configName) throws ConfigurationException;

	/**
	 * Takes a configuration name with XML text, while the overload below takes an XML file path
	 * plus parameters. Both may reject the name or the content.
	 */
	public void configurationUpdated(String cfgname, String xml) throws InvalidNameException, ConfigurationException;

	public void configurationUpdated(final String xmlfilepath, final Properties params) throws InvalidNameException, ConfigurationException;

	public void doResetStatisticsDetails();

	public void doResetStatisticsSummary();

	public Statistics getStatistics();

	public ServiceState getState();
}
