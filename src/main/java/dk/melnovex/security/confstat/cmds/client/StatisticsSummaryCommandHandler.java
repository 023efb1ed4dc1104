/*
 * Fills a StatisticsSummaryCommand with the ConfigClient's summary data when the user object is a
 * ConfigClient, and returns true in all cases.
 */
package dk.melnovex.security.confstat.cmds.client;

import dk.melnovex.managed.service.client.ConfigClient;
import dk.melnovex.peer2peer.AbstractCommandHandler;
import dk.melnovex.peer2peer.ICommsCommand;

public class StatisticsSummaryCommandHandler extends AbstractCommandHandler {

	public boolean execute(ICommsCommand cmd, Object userObject) {
		if (userObject instanceof ConfigClient) {
			((StatisticsSummaryCommand)cmd).setStatistics(((ConfigClient) userObject).getStatisticsSummaryData());
		}
		return true;
	}

}
