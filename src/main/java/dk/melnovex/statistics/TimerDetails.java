/*
 * Carries a timer's function name, last change time, optional times and values arrays and an array
 * of per-second StatIntervalValue objects across a versioned Externalizable stream; readExternal
 * must read the fields in the order writeExternal writes them.
 */
package dk.melnovex.statistics;

import dk.melnovex.security.utils.Serializer;
import dk.melnovex.statistics.collector.StatIntervalValue;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TimerDetails implements Externalizable {
	public int version = 2;
	public long[] times, values;
	public long lastChanged;
	public String function;
	public StatIntervalValue[] timers;

	private static final long serialVersionUID = 7613732157909137063L;

	public int count() {
		// Falls back to timers when values is null, as in snapshots built by Timer.getDetails,
		// which fills only timers.
		if (values != null)
			return values.length;
		else
			return timers.length;
	}

	public String toString() {
		return function + " - elems:" + times.length;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(version);
		if (version >= 1) {
			Serializer.writeString(out, function);
			out.writeLong(lastChanged);
			Serializer.writeLongs(out, values);
			Serializer.writeLongs(out, times);
		}
		if (version >= 2) {
			out.writeObject(timers);
		}
	}
	
	public void readExternal(ObjectInput in) throws IOException {
		int ver = in.readInt();
		if (ver >= 1) {
			function = Serializer.readString(in);
			lastChanged = in.readLong();
			values = Serializer.readLongs(in);
			times = Serializer.readLongs(in);
		}
		if (ver >= 2) {
			try {
				timers = (StatIntervalValue[])in.readObject();
			}
			catch (ClassNotFoundException e) {
				// This readExternal declares only IOException, so a missing class is rethrown as
				// one.
				throw new java.io.IOException("could not find the Timer.class, please check classpath "+e.getMessage());
			}
		}
	}
}
