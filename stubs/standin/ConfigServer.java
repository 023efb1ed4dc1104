/*
 * Stand-in for the configuration server's handlers. Its configuration store holds servers, their
 * groups and properties, loaded from the data file (keys "config.<service>.<key>" go into the
 * group "default" of server <service>) and edited by the admin client; it answers ConfigCommand
 * (the properties of all groups of a server, after those of the server it extends),
 * GetConfigurationCommand and UpdateConfigurationCommand, and pushes ConfigChangedCommand to each
 * connected service whose configuration an edit changed. It keeps the services connected to it
 * (the peers that asked for their own configuration), the statistics they push, and the log events
 * that remote log appenders send, and answers the admin client's ListServicesCommand and
 * GetLogEntriesCommand from them.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.spi.LoggingEvent;

import dk.melnovex.peer2peer.Peer;
import dk.melnovex.peer2peer.PingCommand;
import dk.melnovex.peer2peer.logcmd.client.LogAppendCommand;
import dk.melnovex.peer2peer.logcmd.client.UpdateLogCommand;
import dk.melnovex.portalprotect.admin.AdminClient;
import dk.melnovex.portalprotect.admin.AdminException;
import dk.melnovex.portalprotect.admin.Service;
import dk.melnovex.portalprotect.admin.cmd.client.GetConfigurationCommand;
import dk.melnovex.portalprotect.admin.cmd.client.GetLogEntriesCommand;
import dk.melnovex.portalprotect.admin.cmd.client.ListServicesCommand;
import dk.melnovex.portalprotect.admin.cmd.client.UpdateConfigurationCommand;
import dk.melnovex.portalprotect.admin.config.GroupEntry;
import dk.melnovex.portalprotect.admin.config.PropertyEntry;
import dk.melnovex.portalprotect.admin.config.ServerEntry;
import dk.melnovex.security.authorization.client.Password;
import dk.melnovex.security.confstat.cmds.client.ConfigChangedCommand;
import dk.melnovex.security.confstat.cmds.client.ConfigCommand;
import dk.melnovex.security.confstat.cmds.client.ServiceInfoCommand;
import dk.melnovex.security.confstat.cmds.client.ServiceState;
import dk.melnovex.security.confstat.cmds.client.StatisticsDetailsCommand;
import dk.melnovex.security.passticket.User;
import dk.melnovex.statistics.StatisticsData;

class ConfigServer {
	static final String DEFAULT_GROUP = "default";

	/** A server of the store: its entry fields and its groups by name. */
	static class Server {
		String description, type, extend;
		final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	}

	static class Group {
		String description;
		final Map<String, PropertyEntry> properties = new LinkedHashMap<String, PropertyEntry>();
	}

	private final StandIn standIn;
	/** The configuration store, guarded by itself. */
	final Map<String, Server> servers = new LinkedHashMap<String, Server>();
	/** The connected services: peers that asked for the configuration of their own name. */
	final Set<Peer> services = new CopyOnWriteArraySet<Peer>();
	/** The statistics each service pushed, by service name. */
	final Map<String, List<StatisticsData>> statistics = new ConcurrentHashMap<String, List<StatisticsData>>();
	/** The log events received, by the name of the appender's peer; guarded by itself. */
	final Map<String, List<LoggingEvent>> events = new LinkedHashMap<String, List<LoggingEvent>>();

	ConfigServer(StandIn standIn) {
		this.standIn = standIn;
		for (String key : standIn.data.stringPropertyNames()) {
			int dot = key.indexOf('.', "config.".length());
			if (key.startsWith("config.") && dot > 0)
				property(server(key.substring("config.".length(), dot)), DEFAULT_GROUP, key.substring(dot + 1), standIn.get(key));
		}
	}

	private Server server(String name) {
		Server server = servers.get(name);
		if (server == null)
			servers.put(name, server = new Server());
		return server;
	}

	private static void property(Server server, String group, String key, String value) {
		Group g = server.groups.get(group);
		if (g == null)
			server.groups.put(group, g = new Group());
		PropertyEntry p = new PropertyEntry();
		p.key = key;
		p.value = value;
		g.properties.put(key, p);
	}

	void register(Peer peer) {
		StandIn.on(peer, ConfigCommand.class, (p, cmd) -> {
			if (cmd.getServerName().equals(p.getRemoteName()))
				services.add(p);
			cmd.properties = configuration(cmd.getServerName());
			cmd.setSystemConfiguration(standIn.get("system.configuration", ""));
			return true;
		});
		StandIn.on(peer, StatisticsDetailsCommand.class, (p, cmd) -> {
			for (Object data : cmd.listOfStatisticsDetailsDataObjects)
				statistics.computeIfAbsent(((StatisticsData) data).getServer(), s -> new CopyOnWriteArrayList<StatisticsData>()).add((StatisticsData) data);
			return false;
		});
		StandIn.on(peer, LogAppendCommand.class, (p, cmd) -> {
			keep(p.getRemoteName(), cmd.getEvents());
			return false;
		});
		StandIn.on(peer, ListServicesCommand.class, (p, cmd) -> {
			if ((cmd.exception = checkAccess(cmd.identity)) == null)
				cmd.services = listServices();
			return true;
		});
		StandIn.on(peer, GetLogEntriesCommand.class, (p, cmd) -> {
			if ((cmd.exception = checkAccess(cmd.identity)) == null)
				cmd.logRecords = logEntries(cmd.serverName, cmd.lastRecord);
			return true;
		});
		StandIn.on(peer, GetConfigurationCommand.class, (p, cmd) -> {
			if ((cmd.exception = checkAccess(cmd.identity)) == null)
				cmd.servers = entries();
			return true;
		});
		StandIn.on(peer, UpdateConfigurationCommand.class, (p, cmd) -> {
			if ((cmd.exception = checkAccess(cmd.identity)) == null)
				update(cmd);
			return true;
		});
	}

	/**
	 * The properties of all groups of the service, after those of the server it extends; null for
	 * a service the store does not hold.
	 */
	Properties configuration(String service) {
		synchronized (servers) {
			Server server = servers.get(service);
			if (server == null)
				return null;
			Properties props = new Properties();
			if (server.extend != null && !server.extend.isEmpty() && !server.extend.equals(service)) {
				Properties extended = configuration(server.extend);
				if (extended != null)
					props.putAll(extended);
			}
			for (Group group : server.groups.values())
				for (PropertyEntry p : group.properties.values())
					props.setProperty(p.key, p.value);
			return props;
		}
	}

	/** Null when the identity's session is logged on, or its user id and password are right. */
	private AdminException checkAccess(AdminClient.Identity identity) {
		if (identity != null) {
			User user = standIn.sessions.session(identity.sessionId);
			if (user != null && user.isLoggedOn)
				return null;
			String stored = standIn.get("user." + identity.userid + ".password");
			try {
				if (stored != null && identity.credentials != null) {
					Password.checkPassword(stored, identity.credentials.toString(), identity.userid);
					return null;
				}
			} catch (Exception e) {
				// wrong password: refused below
			}
		}
		return new AdminException("Access denied, not logged on", AdminException.ERROR_ACCESS_DENIED);
	}

	/** Each connected service with the state it reports and the time a ping to it takes. */
	Service[] listServices() throws IOException {
		List<Service> list = new ArrayList<Service>();
		for (Peer peer : connectedServices(null)) {
			ServiceInfoCommand info = (ServiceInfoCommand) peer.sendAndWait(new ServiceInfoCommand());
			ServiceState state = (ServiceState) info.getRemoteServiceInfo().getProps().get("server.state");
			PingCommand ping = (PingCommand) peer.sendAndWait(new PingCommand());
			list.add(new Service(peer.getRemoteName(), state, ping.getPingTime()));
		}
		return list.toArray(new Service[list.size()]);
	}

	/** The connected services of that name, or all for null. */
	List<Peer> connectedServices(String name) {
		List<Peer> list = new ArrayList<Peer>();
		for (Peer peer : services) {
			if (!peer.isConnected())
				services.remove(peer);
			else if (name == null || name.equals(peer.getRemoteName()))
				list.add(peer);
		}
		return list;
	}

	void keep(String source, LoggingEvent[] received) {
		synchronized (events) {
			List<LoggingEvent> list = events.get(source);
			if (list == null)
				events.put(source, list = new ArrayList<LoggingEvent>());
			for (LoggingEvent event : received)
				list.add(event);
		}
	}

	/**
	 * The events after the last one the caller has: all events for this log server's own name,
	 * else those of the appender of that name, first pulled from it when it is connected.
	 */
	LoggingEvent[] logEntries(String serverName, LoggingEvent last) throws IOException {
		for (Peer peer : standIn.peers)
			if (peer.isConnected() && serverName.equals(peer.getRemoteName()) && !services.contains(peer))
				keep(serverName, ((UpdateLogCommand) peer.sendAndWait(new UpdateLogCommand())).getEvents());
		List<LoggingEvent> list = new ArrayList<LoggingEvent>();
		synchronized (events) {
			for (Map.Entry<String, List<LoggingEvent>> e : events.entrySet())
				if (serverName.equals(standIn.get("logserver.name")) || serverName.equals(e.getKey()))
					list.addAll(e.getValue());
		}
		list.sort((a, b) -> Long.compare(a.getTimeStamp(), b.getTimeStamp()));
		int from = 0;
		if (last != null) {
			while (from < list.size() && list.get(from).getTimeStamp() < last.getTimeStamp())
				from++;
			for (int i = from; i < list.size() && list.get(i).getTimeStamp() == last.getTimeStamp(); i++)
				if (String.valueOf(list.get(i).getMessage()).equals(String.valueOf(last.getMessage())))
					from = i + 1;
		}
		return list.subList(from, list.size()).toArray(new LoggingEvent[0]);
	}

	/** The whole store as the admin client's entries. */
	ServerEntry[] entries() {
		synchronized (servers) {
			List<ServerEntry> list = new ArrayList<ServerEntry>();
			for (Map.Entry<String, Server> s : servers.entrySet()) {
				ServerEntry entry = new ServerEntry();
				entry.name = s.getKey();
				entry.description = s.getValue().description;
				entry.type = s.getValue().type;
				entry.extend = s.getValue().extend;
				List<GroupEntry> groups = new ArrayList<GroupEntry>();
				for (Map.Entry<String, Group> g : s.getValue().groups.entrySet()) {
					GroupEntry group = new GroupEntry();
					group.name = g.getKey();
					group.description = g.getValue().description;
					group.properties = g.getValue().properties.values().toArray(new PropertyEntry[0]);
					groups.add(group);
				}
				entry.groups = groups.toArray(new GroupEntry[groups.size()]);
				list.add(entry);
			}
			return list.toArray(new ServerEntry[list.size()]);
		}
	}

	/**
	 * Applies one edit of the admin client, or sets the error code of the entry that is missing or
	 * already there; then pushes the new configuration to each connected service it changed.
	 */
	void update(UpdateConfigurationCommand cmd) throws IOException {
		Map<Peer, Properties> before = new LinkedHashMap<Peer, Properties>();
		synchronized (servers) {
			for (Peer peer : connectedServices(null))
				before.put(peer, configuration(peer.getRemoteName()));
			cmd.errorCode = edit(cmd);
		}
		for (Map.Entry<Peer, Properties> e : before.entrySet()) {
			Properties after = configuration(e.getKey().getRemoteName());
			if (after != null && !after.equals(e.getValue()))
				e.getKey().send(new ConfigChangedCommand(e.getKey().getRemoteName(), after, null));
		}
	}

	private int edit(UpdateConfigurationCommand cmd) {
		Server server = servers.get(cmd.server);
		if (cmd.command == UpdateConfigurationCommand.TYPE_CREATESERVER) {
			if (server != null)
				return AdminException.ERROR_CONFIG_SERVER_ALREADY_EXIST;
			server = server(cmd.server);
			server.description = cmd.description;
			server.extend = cmd.extend;
			server.type = cmd.type;
			return 0;
		}
		if (server == null)
			return AdminException.ERROR_CONFIG_SERVER_DID_NOT_EXIST;
		Group group = server.groups.get(cmd.group);
		switch (cmd.command) {
		case UpdateConfigurationCommand.TYPE_UPDATESERVER:
			server.description = cmd.description;
			server.extend = cmd.extend;
			server.type = cmd.type;
			return 0;
		case UpdateConfigurationCommand.TYPE_DELETESERVER:
			servers.remove(cmd.server);
			return 0;
		case UpdateConfigurationCommand.TYPE_CREATEGROUP:
			if (group != null)
				return AdminException.ERROR_CONFIG_GROUP_ALREADY_EXIST;
			server.groups.put(cmd.group, group = new Group());
			group.description = cmd.description;
			return 0;
		}
		if (group == null)
			return AdminException.ERROR_CONFIG_GROUP_DID_NOT_EXIST;
		PropertyEntry property = group.properties.get(cmd.key);
		switch (cmd.command) {
		case UpdateConfigurationCommand.TYPE_UPDATEGROUP:
			group.description = cmd.description;
			return 0;
		case UpdateConfigurationCommand.TYPE_DELETEGROUP:
			server.groups.remove(cmd.group);
			return 0;
		case UpdateConfigurationCommand.TYPE_CREATEPROPERTY:
			if (property != null)
				return AdminException.ERROR_CONFIG_PROPERTY_ALREADY_EXIST;
			property(server, cmd.group, cmd.key, cmd.value);
			group.properties.get(cmd.key).description = cmd.description;
			return 0;
		}
		if (property == null)
			return AdminException.ERROR_CONFIG_PROPERTY_DID_NOT_EXIST;
		switch (cmd.command) {
		case UpdateConfigurationCommand.TYPE_UPDATEPROPERTY:
			property.value = cmd.value;
			property.description = cmd.description;
			return 0;
		case UpdateConfigurationCommand.TYPE_DELETEPROPERTY:
			group.properties.remove(cmd.key);
			return 0;
		}
		cmd.exception = new AdminException("Unknown configuration command " + cmd.command, AdminException.ERROR_GENERAL);
		return 0;
	}
}
