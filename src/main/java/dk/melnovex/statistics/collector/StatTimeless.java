/*
 * Keeps untimed running statistics in a two-level table that maps a server name to function names,
 * and each function name to a StatValue. getTimelessInitialized gets or creates the StatValue to
 * record into, and getData wraps one in a single-element Vector. Listing functions for an unknown
 * server stores an empty table for it. Export lists servers and functions sorted as XML, and the
 * external form writes them sorted; reading replaces the table.
 */
package dk.melnovex.statistics.collector;

import dk.melnovex.security.utils.Serializer;
import dk.melnovex.security.utils.SimpleXMLParser;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

public class StatTimeless implements Externalizable {

	private static final long serialVersionUID = 6951847117882282379L;
	public static transient boolean verbose = false;

	// server -> (function -> StatValue)
	private Hashtable timelessStatistics = new Hashtable();

	public StatTimeless() {
		super();
	}

	/**
	 * Returns null rather than an empty Vector when nothing is stored; both lookups may add an
	 * empty table for an unknown server.
	 */
	public Vector getData(String server, String function) {
		if (getTimeless(server, function) != null) {
			Vector result = new Vector();
			result.addElement(getTimeless(server, function));
			return result;
		} else
			return null;
	}

	/**
	 * Counts one per function entry across all servers, since each entry holds a single StatValue.
	 */
	public long getElementsCount() {
		long count = 0;
		Vector servers = getServers();
		for (int i = 0; i < servers.size(); i++) {
			String server = (String) servers.elementAt(i);
			Vector functions = getFunctions(server);
			for (int j = 0; j < functions.size(); j++) {
				count += 1;
			}
		}
		return count;
	}

	public Vector getFunctions(String server) {
		TreeMap list = new TreeMap(getTimeless(server));
		return new Vector(list.keySet());
	}

	public Vector getServers() {
		TreeMap list = new TreeMap(getTimeless());
		return new Vector(list.keySet());
	}

	private Hashtable getTimeless() {
		if (timelessStatistics == null) {
			synchronized (this) {
				if (timelessStatistics == null)
					timelessStatistics = new Hashtable();
			}
		}
		return timelessStatistics;
	}

	/**
	 * Stores the empty table for an unknown server under the lock, so concurrent callers share one
	 * table.
	 */
	private Hashtable getTimeless(String server) {
		Hashtable functions = (Hashtable) getTimeless().get(server);
		if (functions == null) {
			synchronized (this) {
				functions = (Hashtable) getTimeless().get(server);
				if (functions == null) {
					functions = new Hashtable();
					getTimeless().put(server, functions);
				}
			}
		}
		return functions;
	}

	private StatValue getTimeless(String server, String function) {
		return (StatValue) getTimeless(server).get(function);
	}

	/**
	 * The second lookup inside the lock keeps concurrent first calls from creating two StatValues
	 * for the same function.
	 */
	public StatValue getTimelessInitialized(String server, String function) {
		StatValue sv = (StatValue) getTimeless(server).get(function);
		if (sv == null) {
			synchronized (this) {
				Hashtable functions = getTimeless(server);
				sv = (StatValue) functions.get(function);
				if (sv == null) {
					sv = new StatValue();
					functions.put(function, sv);
				}
			}
		}
		return sv;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public synchronized void remove() {
		timelessStatistics = new Hashtable();
	}

	public synchronized void remove(String server) {
		timelessStatistics.remove(server);
	}

	public void setVerbose(boolean newVerbose) {
		verbose = newVerbose;
	}

	/**
	 * Reached only for names listed by getFunctions, and Hashtable holds no null values, so
	 * getData finds the entry and returns exactly one StatValue.
	 */
	private void functionToXML(StringBuffer sb, String server, String function) {
		Vector list;
		list = getData(server, function);
		for (int i = 0; i < list.size(); i++) {
			StatValue sv = (StatValue) list.elementAt(i);
			sv.toXML(sb);
		}
	}

	private void serverToXML(StringBuffer sb, String server) {
		String function;
		Vector list;
		list = getFunctions(server);
		for (int i = 0; i < list.size(); i++) {
			function = (String) list.elementAt(i);

			sb.append("<function name=\"" + function.replace('"', '\'') + "\">\n");
			functionToXML(sb, server, function);
			sb.append("\n");
			sb.append("</function>\n");
		}
	}

	public void toXML(StringBuffer sb) {
		Vector list;
		list = getServers();
		sb.append("<timedstatistics>\n");
		for (int i = 0; i < list.size(); i++) {
			String server = (String) list.elementAt(i);
			// Server names go through SimpleXMLParser.toXMLEncoded, while function names only have
			// double quotes swapped for single quotes.
			sb.append("<server name=\"" + SimpleXMLParser.toXMLEncoded(server) + "\">\n");
			serverToXML(sb, server);
			sb.append("\n");
			sb.append("</server>\n");
		}
		sb.append("</timedstatistics>\n");
	}

	/**
	 * Same layout as the timed store: version 2, server count, names and function counts, then
	 * each StatValue's own data.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(2); // disk version
		Vector serverList = getServers();
		int serverCount = serverList.size();
		out.writeInt(serverCount);
		for (int srvOfs = 0; srvOfs < serverCount; srvOfs++) {
			String server = (String) serverList.elementAt(srvOfs);
			out.writeUTF(server);
			Vector functions = getFunctions(server);
			int functionCount = functions.size();
			out.writeInt(functionCount);
			for (int funcOfs = 0; funcOfs < functionCount; funcOfs++) {
				String function = (String) functions.elementAt(funcOfs);
				out.writeUTF(function);
				StatValue sv = getTimeless(server, function);
				sv.writeExternal(out);
			}
		}
	}

	/**
	 * Version 1 uses Serializer.readHashtable; any other version reads the counted layout, in
	 * writeExternal's order, into a new table.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int version = in.readInt();
		if (version == 1) {
			timelessStatistics = Serializer.readHashtable(in);
		} else {
			timelessStatistics = new Hashtable();
			int serverCount = in.readInt();
			for (int srvOfs = 0; srvOfs < serverCount; srvOfs++) {
				String server = in.readUTF();
				Hashtable functions = new Hashtable();
				int functionCount = in.readInt();
				for (int i = 0; i < functionCount; i++) {
					String function = in.readUTF();
					StatValue sv = new StatValue();
					sv.readExternal(in);
					functions.put(function, sv);
				}
				timelessStatistics.put(server, functions);
			}
		}
	}

}
