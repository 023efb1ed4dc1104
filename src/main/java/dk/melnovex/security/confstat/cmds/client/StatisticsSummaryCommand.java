/*
 * Carries one StatisticsSummaryData, written as version 1 followed by a presence flag and then the
 * object when it is not null.
 */
package dk.melnovex.security.confstat.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;
import dk.melnovex.statistics.StatisticsSummaryData;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class StatisticsSummaryCommand extends AbstractCommand {
	public StatisticsSummaryData statistics = null;

	/**
	 * @return Returns the statistics.
	 */
	public StatisticsSummaryData getStatistics() {
		return statistics;
	}

	protected void readContents(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		int ver = in.readInt();
		// If the version is below 1, statistics keeps its previous value. Otherwise a false flag
		// sets it to null.
		if (ver >= 1) {
			if (in.readBoolean())
				statistics = (StatisticsSummaryData) in.readObject();
			else
				statistics = null;
		}
	}

	/**
	 * @param statistics
	 *            The statistics to set.
	 */
	public void setStatistics(StatisticsSummaryData statistics) {
		this.statistics = statistics;
	}

	protected void writeContents(ObjectOutputStream out) throws IOException {
		out.writeInt(1);

		out.writeBoolean(statistics != null);
		if (statistics != null)
			out.writeObject(statistics);
	}
}
