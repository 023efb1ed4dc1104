package standin;

import dk.melnovex.security.passticket.PTAgentImpl;

/**
 * Changes a value of the running stand-in's data file and tells the agent its configuration
 * changed, as the configuration server's push of an update does.
 */
public class StandInData {
	/** Sets (null removes) the value and gives the previous one. */
	public static String set(String key, String value) throws Exception {
		StandIn standIn = StandInFixture.standIn();
		String old = standIn.data.getProperty(key);
		if (value == null)
			standIn.data.remove(key);
		else
			standIn.data.setProperty(key, value);
		if (key.startsWith("config.PTAgent.")) {
			PTAgentImpl agent = (PTAgentImpl) StandInFixture.agent();
			agent.configurationUpdated("PTAgent", agent.getConfiguration("PTAgent"));
		}
		return old;
	}
}
