/*
 * Console of the stand-in configuration server: a line "<command> <service>" sends the command to
 * the connected services of that name, as the configuration server's remote control does, and
 * prints their answers; "services" lists them as the admin client's listServices does.
 */
package standin;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import dk.melnovex.peer2peer.ICommsCommand;
import dk.melnovex.peer2peer.Peer;
import dk.melnovex.peer2peer.PingCommand;
import dk.melnovex.portalprotect.admin.Service;
import dk.melnovex.security.confstat.cmds.client.DisconnectServiceCommand;
import dk.melnovex.security.confstat.cmds.client.ResetStatisticsCommand;
import dk.melnovex.security.confstat.cmds.client.ServiceInfoCommand;
import dk.melnovex.security.confstat.cmds.client.StartServiceCommand;
import dk.melnovex.security.confstat.cmds.client.StatisticsSummaryCommand;
import dk.melnovex.security.confstat.cmds.client.StopServiceCommand;
import dk.melnovex.statistics.StatisticsData;
import dk.melnovex.statistics.CounterDetails;
import dk.melnovex.statistics.TimerDetails;
import dk.melnovex.statistics.collector.StatIntervalValue;
import dk.melnovex.statistics.collector.StatValue;

public class Console {
	static final String HELP = "services | start|stop|disconnect|reset|info|summary|statistics|ping <service> | exit";

	private final ConfigServer config;
	private final PrintStream out;

	public Console(StandIn standIn, PrintStream out) {
		this.config = standIn.config;
		this.out = out;
	}

	/** Runs one console line. */
	@SuppressWarnings("unchecked")
	public void execute(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		if (words[0].equals("services")) {
			for (Service s : config.listServices())
				out.println(s.getName() + " " + s.getStatus() + " ping " + s.pingTime + " ms");
			return;
		}
		if (words.length != 2) {
			out.println(HELP);
			return;
		}
		if (words[0].equals("statistics")) {
			List<StatisticsData> kept = config.statistics.get(words[1]);
			if (kept == null)
				out.println("no statistics from " + words[1]);
			else {
				Map<String, Long> counts = new TreeMap<String, Long>(), totals = new TreeMap<String, Long>();
				for (StatisticsData data : kept) {
					for (Map.Entry<Object, Object> e : ((Map<Object, Object>) data.getTimers()).entrySet())
						counts.merge(e.getKey().toString(), StatIntervalValue.summarize(((TimerDetails) e.getValue()).timers).getCount(), Long::sum);
					for (Map.Entry<Object, Object> e : ((Map<Object, Object>) data.getCounters()).entrySet())
						totals.merge(e.getKey().toString(), ((CounterDetails) e.getValue()).count(), Long::sum);
				}
				for (Map.Entry<String, Long> e : counts.entrySet())
					out.println(e.getKey() + ": " + e.getValue() + " values");
				for (Map.Entry<String, Long> e : totals.entrySet())
					out.println(e.getKey() + ": total " + e.getValue());
			}
			return;
		}
		List<Peer> peers = config.connectedServices(words[1]);
		if (peers.isEmpty())
			out.println("no service " + words[1] + " is connected");
		for (Peer peer : peers) {
			switch (words[0]) {
			case "start":
				send(peer, new StartServiceCommand());
				break;
			case "stop":
				send(peer, new StopServiceCommand());
				break;
			case "disconnect":
				send(peer, new DisconnectServiceCommand());
				break;
			case "reset":
				peer.sendAndWait(new ResetStatisticsCommand().setType(ResetStatisticsCommand.RESET_SUMMARY));
				peer.sendAndWait(new ResetStatisticsCommand().setType(ResetStatisticsCommand.RESET_DETAILS));
				out.println(peer.getRemoteName() + ": statistics reset");
				break;
			case "info":
				ServiceInfoCommand info = new ServiceInfoCommand();
				info.setShowDetails(true);
				info = (ServiceInfoCommand) peer.sendAndWait(info);
				for (Map.Entry<Object, Object> e : new TreeMap<Object, Object>(info.getRemoteServiceInfo().getProps()).entrySet())
					out.println(e.getKey() + "=" + e.getValue());
				break;
			case "summary":
				StatisticsSummaryCommand summary = (StatisticsSummaryCommand) peer.sendAndWait(new StatisticsSummaryCommand());
				Map<Object, Object> items = new TreeMap<Object, Object>(summary.getStatistics().getTimers());
				items.putAll(summary.getStatistics().getCounters());
				for (Map.Entry<Object, Object> e : items.entrySet())
					out.println(e.getKey() + ": count " + ((StatValue) e.getValue()).getCount());
				break;
			case "ping":
				out.println(peer.getRemoteName() + ": ping " + ((PingCommand) peer.sendAndWait(new PingCommand())).getPingTime() + " ms");
				break;
			default:
				out.println(HELP);
				return;
			}
		}
	}

	private void send(Peer peer, ICommsCommand cmd) throws Exception {
		peer.send(cmd);
		out.println(peer.getRemoteName() + ": " + cmd.getClass().getSimpleName() + " sent");
	}
}
