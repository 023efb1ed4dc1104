/*
 * Dispatches a ResetStatisticsCommand to the ConfigClient user object's summary or details reset
 * according to its type; other types or user objects do nothing, and true is returned every time.
 */
package dk.melnovex.security.confstat.cmds.client;

import dk.melnovex.managed.service.client.ConfigClient;
import dk.melnovex.peer2peer.AbstractCommandHandler;
import dk.melnovex.peer2peer.ICommsCommand;

public class ResetStatisticsCommandHandler extends AbstractCommandHandler {

	public boolean execute(ICommsCommand cmd, Object userObject) {
		if(userObject instanceof ConfigClient) {
			int type = ((ResetStatisticsCommand)cmd).getType();
			if(type == ResetStatisticsCommand.RESET_SUMMARY)
				((ConfigClient)userObject).doResetStatisticsSummary();
			if(type == ResetStatisticsCommand.RESET_DETAILS)
				((ConfigClient)userObject).doResetStatisticsDetails();
		}
		return true;
	}

}
