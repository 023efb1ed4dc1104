/*
 * Keeps statistics for one server and function name at four resolutions, each an IntervalArray
 * ring of slots covering 30 minutes, one day, 31 days and 372 days. Every added value goes to all
 * four arrays, and each array drops what falls outside its own window, so older data survives only
 * in the coarser arrays. getTimedStatistics answers from the finest array whose range covers the
 * requested span and that returns data, falling back to days. Serialization writes the four arrays
 * in a fixed order and restores server and name from the first.
 */
package dk.melnovex.statistics.collector;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import net.jalrevan.security.framework.configuration.ConfigurationParameterBuilder;
import net.jalrevan.security.framework.configuration.IntegerConfigurationParameter;

public class StatInterval implements Externalizable, Comparable {
	
	public transient static boolean verbose = false;
	public static boolean dontRemoveOld = false;

	private String server = null;
	private String name = null;
	public final static int MAX_YEARS =5; 

	private IntervalArray seconds;
	private IntervalArray minutes;
	private IntervalArray hours;
	private IntervalArray days;

	private static long ONE_SEC = 1000;
	private static long ONE_MINUTE = 60 * ONE_SEC;
	private static long ONE_HOUR = 60 * ONE_MINUTE;
	private static long ONE_DAY = 24 * ONE_HOUR;
	/**
	 * ONE_YEAR is therefore 372 days, which sets the span of the days array.
	 */
	private static long ONE_MONTH = 31 * ONE_DAY; // an average month is about 30.44 days
	private static long ONE_YEAR = 12 * ONE_MONTH;

	/**
	 * With the default lengths the slot sizes come to 2 seconds, 2 minutes, about 16.5 hours and
	 * 74.4 days; a length of zero makes IntervalArray divide by zero when it computes its step.
	 */
	private static final IntegerConfigurationParameter SECONDS_ARRAY_LENGTH =
		ConfigurationParameterBuilder.getIntegerConfigurationParameter("array.length.seconds", Integer.valueOf(900));
	private static final IntegerConfigurationParameter MINUTES_ARRAY_LENGTH =
		ConfigurationParameterBuilder.getIntegerConfigurationParameter("array.length.minutes", Integer.valueOf(720));
	private static final IntegerConfigurationParameter HOURS_ARRAY_LENGTH =
		ConfigurationParameterBuilder.getIntegerConfigurationParameter("array.length.hours", Integer.valueOf(45));
	private static final IntegerConfigurationParameter DAYS_ARRAY_LENGTH =
		ConfigurationParameterBuilder.getIntegerConfigurationParameter("array.length.days", Integer.valueOf(5));

	private static final long serialVersionUID = -2200892722480775377L;

	/** 
	 * This constructor is only used during deserialization.
	 * Note do never use this constructor from application code
	 * use the other constructor with string values.
	 */
	public StatInterval() {
	}

	public StatInterval(String server, String name) {
		if (server == null || server.equals(""))
			throw new IllegalArgumentException("server =" + server);
		if (name == null || name.equals(""))
			throw new IllegalArgumentException("function =" + name);
		this.name = name;
		this.server = server;
		// Example: 1 800 000 ms over 900 slots gives a 2 000 ms step, and a time of 2 000 ms lands
		// in slot 2000 * 900 / 1 800 000 % 900 = 1.
		seconds = new IntervalArray(server, name, 30 * ONE_MINUTE, SECONDS_ARRAY_LENGTH.get().intValue()); //30 minutes
		minutes = new IntervalArray(server, name, ONE_DAY, MINUTES_ARRAY_LENGTH.get().intValue()); //24 hours
		hours = new IntervalArray(server, name, ONE_MONTH, HOURS_ARRAY_LENGTH.get().intValue()); //1 month
		days = new IntervalArray(server, name, ONE_YEAR, DAYS_ARRAY_LENGTH.get().intValue()); //12 months
	}

	/**
	 * A StatIntervalValue is filed by the midpoint of its start and end times; an array whose
	 * window the midpoint predates drops it without error.
	 */
	public synchronized StatInterval addValue(StatIntervalValue siv) {
		seconds.addValue(siv);
		minutes.addValue(siv);
		hours.addValue(siv);
		days.addValue(siv);
		return this;
	}

	public synchronized StatInterval addValue(long sampleTime,long value) {
		seconds.addValue(sampleTime, value);
		minutes.addValue(sampleTime, value);
		hours.addValue(sampleTime, value);
		days.addValue(sampleTime, value);
		return this;
	}


	/**
	 * The name is used for comparing this interval with another interval object
	 */
	public int compareTo(Object o) {
		// Only name is compared, so intervals with the same name on different servers compare as
		// equal; name stays null until the two-argument constructor or readExternal sets it.
		if (o instanceof StatInterval) {
			String otherName = ((StatInterval) o).name;
			return name.compareTo(otherName);
		} else {
			throw new ClassCastException("StatInterval");
		}
	}

	/**
	 * Every value from each of stat's four arrays is added to the matching array here. Each one lands
	 * in a slot by its midpoint time.
	 */
	public synchronized void appendData(StatInterval stat) {
		// Each source array is read in full without summarizing; a value newer than a target
		// array's latest time moves that array forward and clears the slots it skips.
		addAll(seconds, stat.getSeconds(false));
		addAll(minutes, stat.getMinutes(false));
		addAll(hours, stat.getHours(false));
		addAll(days, stat.getDays(false));
	}

	private static void addAll(IntervalArray target, Vector values) {
		for (int i = 0; i < values.size(); i++) {
			target.addValue((StatIntervalValue) values.elementAt(i));
		}
	}

	/**
	 * Counts occupied slots, not individual values; IntervalArray.getCount throws a
	 * RuntimeException if its tally and its slots disagree.
	 */
	public long getCountStatIntervalValues() {
		return seconds.getCount() + minutes.getCount() + hours.getCount() + days.getCount();
	}

	public Vector getTimedStatistics(long startTimeMillisec, long endTimeMillisec, boolean summarize) {
		if (endTimeMillisec < startTimeMillisec) {
			throw new IllegalArgumentException("end time cannot be less than start time");
		}
		Vector v;
		long diff = endTimeMillisec - startTimeMillisec;
		// Example: a one hour span of 3 600 000 ms exceeds the 30 minute seconds range, so minutes
		// is tried first and an empty result moves on to hours, then days. Arrays return only
		// slots lying wholly inside the window.
		if (diff <= seconds.getRange()) {
			v = seconds.getValues(startTimeMillisec, endTimeMillisec, summarize);
			if (v.size() > 0) {
				return v;
			}
		}
		if (diff <= minutes.getRange()) {
			v = minutes.getValues(startTimeMillisec, endTimeMillisec, summarize);
			if (v.size() > 0) {
				return v;
			}
		}
		if (diff <= hours.getRange()) {
			v = hours.getValues(startTimeMillisec, endTimeMillisec, summarize);
			if (v.size() > 0) {
				return v;
			}
		}
		// days is queried whatever the span, so its result is returned even when empty.
		v = days.getValues(startTimeMillisec, endTimeMillisec, summarize);
		return v;
	}


	public void getSecondsXML(StringBuffer sb) {
		seconds.toXML(sb);
	}

	public Vector getSeconds(boolean summarize) {
		// getAll asks for the whole time line clipped to the array's window; with summarize set it
		// yields one merged value, or an empty Vector when no slot holds data.
		return seconds.getAll(summarize);
	}

	public Vector getMinutes(boolean summarize) {
		return minutes.getAll(summarize);
	}

	public Vector getHours(boolean summarize) {
		return hours.getAll(summarize);
	}
	public Vector getDays(boolean summarize) {
		return days.getAll(summarize);
	}

	/**
	 * Arrays are read in the order writeExternal writes them. server and name are not part of the
	 * stream; they are taken from the seconds array, which carries them.
	 */
	synchronized public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int version = in.readInt();
		if (version >= 1) {
			seconds = new IntervalArray();
			seconds.readExternal(in);
			minutes = new IntervalArray();
			minutes.readExternal(in);
			hours = new IntervalArray();
			hours.readExternal(in);
			days = new IntervalArray();
			days.readExternal(in);
			// server and name must be restored here because compareTo and toString read them.
			server = seconds.server;
			name = seconds.function;
		}
	}

	public String toString() {
		return server + ":" + name;
	}


	/**
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	synchronized public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(2);
		seconds.writeExternal(out);
		minutes.writeExternal(out);
		hours.writeExternal(out);
		days.writeExternal(out);
	}

	public void toXML(StringBuffer sb) {
		// The coarsest array is emitted first; each array writes its own interval element, so that
		// element ends up nested inside the typed one.
		sb.append("<interval type=\"days\">\n");
		days.toXML(sb);
		sb.append("\n");
		sb.append("</interval>\n");
		sb.append("<interval type=\"hours\">\n");
		hours.toXML(sb);
		sb.append("\n");
		sb.append("</interval>\n");
		sb.append("<interval type=\"minutes\">\n");
		minutes.toXML(sb);
		sb.append("\n");
		sb.append("</interval>\n");
		sb.append("<interval type=\"seconds\">\n");
		seconds.toXML(sb);
		sb.append("\n");
		sb.append("</interval>\n");
	}


}
