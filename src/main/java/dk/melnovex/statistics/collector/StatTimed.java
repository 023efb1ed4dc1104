/*
 * Holds time-bucketed statistics in a two-level table that maps a server name to function names,
 * and each function name to a StatInterval. Writers get or create an entry with
 * getTimedInitialized and record into it. Readers list sorted servers and functions, then ask each
 * StatInterval for its second, minute, hour or day buckets to build XML, SYLK rows or data
 * vectors. Looking up an unknown server stores an empty function table for it. Writing emits
 * servers and functions in sorted order, and reading replaces the whole table.
 */
package dk.melnovex.statistics.collector;

import dk.melnovex.security.utils.Serializer;
import dk.melnovex.util.spreadsheet.SylkSpreadsheet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

public class StatTimed implements Externalizable {

	private static final long serialVersionUID = -3029310740655641400L;

	/**
	 * Static, so setting it through any instance changes it for all, and it is not part of the
	 * serialized form.
	 */
	public static transient boolean verbose = false;

	// server -> (function -> StatInterval)
	private Hashtable timedStatistics = new Hashtable();

	public StatTimed() {
		super();
	}

	/**
	 * Histogram data is not provided; always returns null.
	 */
	public Vector getHistogramData(String server, String function, long start, long end) {
		return null;
	}

	public Vector getData(String server, String function, long start, long end, boolean summarize) {
		return getTimed(server, function, start, end, summarize);
	}

	/**
	 * Sums the bucket counts that each StatInterval reports, across every server and function.
	 */
	public long getElementsCount() {
		long count = 0;
		Vector servers = getServers();
		for (int i = 0; i < servers.size(); i++) {
			String server = (String) servers.elementAt(i);
			Vector functions = getFunctions(server);
			for (int j = 0; j < functions.size(); j++) {
				String function = (String) functions.elementAt(j);
				count += getTimed(server, function).getCountStatIntervalValues();
			}
		}
		return count;
	}

	/**
	 * Copying into a TreeMap gives a sorted snapshot, so later changes to the table don't reach
	 * the returned Vector; an unknown server gets an empty table added as a side effect.
	 */
	public Vector getFunctions(String server) {
		TreeMap list = new TreeMap(getTimed(server));
		return new Vector(list.keySet());
	}

	public Vector getServers() {
		TreeMap list = new TreeMap(getTimed());
		return new Vector(list.keySet());
	}

	/**
	 * The second null test inside the lock keeps two threads from each installing their own table.
	 */
	private Hashtable getTimed() {
		if (timedStatistics == null) {
			synchronized (this) {
				if (timedStatistics == null)
					timedStatistics = new Hashtable();
			}
		}
		return timedStatistics;
	}

	/**
	 * Creates and stores the empty table under the lock, so every caller sees the same table for a
	 * given server name.
	 */
	private Hashtable getTimed(String server) {
		Hashtable functions = (Hashtable) getTimed().get(server);
		if (functions == null) {
			synchronized (this) {
				functions = (Hashtable) getTimed().get(server);
				if (functions == null) {
					functions = new Hashtable();
					getTimed().put(server, functions);
				}
			}
		}
		return functions;
	}

	/**
	 * Returns null when the function has no entry; the private wrappers below turn that into an
	 * empty Vector.
	 */
	private StatInterval getTimed(String server, String function) {
		return (StatInterval) getTimed(server).get(function);
	}

	private Vector getTimed(String server, String function, long start, long end, boolean summarize) {
		if (getTimed(server, function) == null) return new Vector();
		return getTimed(server, function).getTimedStatistics(start, end, summarize);
	}

	private Vector getTimedSeconds(String server, String function, boolean summarize) {
		if (getTimed(server, function) == null) return new Vector();
		return getTimed(server, function).getSeconds(summarize);
	}

	private Vector getTimedMinutes(String server, String function, boolean summarize) {
		if (getTimed(server, function) == null) return new Vector();
		return getTimed(server, function).getMinutes(summarize);
	}

	private Vector getTimedHours(String server, String function, boolean summarize) {
		if (getTimed(server, function) == null) return new Vector();
		return getTimed(server, function).getHours(summarize);
	}

	private Vector getTimedDays(String server, String function, boolean summarize) {
		if (getTimed(server, function) == null) return new Vector();
		return getTimed(server, function).getDays(summarize);
	}

	/**
	 * The repeated lookup inside the lock keeps concurrent first calls from creating two
	 * StatIntervals, where samples recorded into the losing one would be lost.
	 */
	public StatInterval getTimedInitialized(String server, String function) {
		StatInterval si = (StatInterval) getTimed(server).get(function);
		if (si == null) {
			synchronized (this) {
				Hashtable functions = getTimed(server);
				si = (StatInterval) functions.get(function);
				if (si == null) {
					si = new StatInterval(server, function);
					functions.put(function, si);
				}
			}
		}
		return si;
	}

	public boolean isVerbose() {
		return verbose;
	}

	/**
	 * Swaps in a fresh table instead of clearing the old one, so readers already holding the old
	 * table keep it.
	 */
	public synchronized void remove() {
		timedStatistics = new Hashtable();
	}

	public synchronized void remove(String server) {
		timedStatistics.remove(server);
	}

	public void setVerbose(boolean newVerbose) {
		verbose = newVerbose;
	}

	/**
	 * Writes the four bucket levels, each in its own element, using unsummarized lists; a missing
	 * function yields four empty elements.
	 */
	private void functionToXML(StringBuffer sb, String server, String function) {
		Vector list;
		list = getTimedSeconds(server, function, false);
		sb.append("<seconds>\n");
		for (int i = 0; i < list.size(); i++) {
			StatIntervalValue siv = (StatIntervalValue) list.elementAt(i);
			siv.toXML(sb);
		}
		sb.append("</seconds>\n");
		sb.append("<minutes>\n");
		list = getTimedMinutes(server, function, false);
		for (int i = 0; i < list.size(); i++) {
			StatIntervalValue siv = (StatIntervalValue) list.elementAt(i);
			siv.toXML(sb);
		}
		sb.append("</minutes>\n");
		sb.append("<hours>\n");
		list = getTimedHours(server, function, false);
		for (int i = 0; i < list.size(); i++) {
			StatIntervalValue siv = (StatIntervalValue) list.elementAt(i);
			siv.toXML(sb);
		}
		sb.append("</hours>\n");
		sb.append("<days>\n");
		list = getTimedDays(server, function, false);
		for (int i = 0; i < list.size(); i++) {
			StatIntervalValue siv = (StatIntervalValue) list.elementAt(i);
			siv.toXML(sb);
		}
		sb.append("</days>\n");
	}

	private void serverToXML(StringBuffer sb, String server) {
		String function;
		Vector list;
		list = getFunctions(server);
		for (int i = 0; i < list.size(); i++) {
			function = (String) list.elementAt(i);

			// Double quotes become single quotes so the attribute value is not cut short; no other
			// characters are changed.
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
			sb.append("<server name=\"" + server.replace('"', '\'') + "\">\n");
			serverToXML(sb, server);
			sb.append("\n");
			sb.append("</server>\n");
		}
		sb.append("</timedstatistics>\n");
	}

	public void toXML(StringBuffer sb, String server) {
		sb.append("<timedstatistics server=\"" + server.replace('"', '\'') + "\">\n");
		serverToXML(sb, server);
		sb.append("</timedstatistics>\n");
	}

	public void toXML(StringBuffer sb, String server, String function) {
		sb.append("<timedstatistics server=\"" + server.replace('"', '\'') + "\" function=\"" + function.replace('"', '\'') + "\">\n");
		functionToXML(sb, server, function);
		sb.append("\n");
		sb.append("</timedstatistics>\n");
	}

	/**
	 * Each StatIntervalValue writes one row; the extra new line after each level leaves a blank
	 * row between seconds, minutes, hours and days.
	 */
	public void toSylk(SylkSpreadsheet sss, String server, String function) {
		Vector list;
		list = getTimedSeconds(server, function, false);
		for (int i = 0; i < list.size(); i++) {
			StatIntervalValue siv = (StatIntervalValue) list.elementAt(i);
			siv.toSylk(sss);
		}
		sss.cursorNewLine();
		list = getTimedMinutes(server, function, false);
		for (int i = 0; i < list.size(); i++) {
			StatIntervalValue siv = (StatIntervalValue) list.elementAt(i);
			siv.toSylk(sss);
		}
		sss.cursorNewLine();
		list = getTimedHours(server, function, false);
		for (int i = 0; i < list.size(); i++) {
			StatIntervalValue siv = (StatIntervalValue) list.elementAt(i);
			siv.toSylk(sss);
		}
		sss.cursorNewLine();
		list = getTimedDays(server, function, false);
		for (int i = 0; i < list.size(); i++) {
			StatIntervalValue siv = (StatIntervalValue) list.elementAt(i);
			siv.toSylk(sss);
		}
		sss.cursorNewLine();
	}

	/**
	 * Writes version 2, the server count, then for each server its UTF name and function count,
	 * and for each function its UTF name followed by the StatInterval's own data. writeUTF rejects
	 * names longer than 65535 encoded bytes.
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
				StatInterval si = getTimed(server, function);
				si.writeExternal(out);
			}
		}
	}

	/**
	 * Version 1 streams hold a Hashtable read by Serializer; any other version is read in the
	 * counted layout of writeExternal, in the same order. The table is replaced, not merged.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int version = in.readInt();
		if (version == 1) {
			timedStatistics = Serializer.readHashtable(in);
		} else {
			timedStatistics = new Hashtable();
			int serverCount = in.readInt();
			for (int srvOfs = 0; srvOfs < serverCount; srvOfs++) {
				String server = in.readUTF();
				Hashtable functions = new Hashtable();
				int functionCount = in.readInt();
				for (int i = 0; i < functionCount; i++) {
					String function = in.readUTF();
					StatInterval si = new StatInterval();
					si.readExternal(in);
					functions.put(function, si);
				}
				timedStatistics.put(server, functions);
			}
		}
	}

}
