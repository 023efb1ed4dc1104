/*
 * Serializable snapshot of a SimpleTimer's recorded values, written as a version number, the
 * function, lastChanged and the value array.
 */
package dk.melnovex.statistics;

import dk.melnovex.security.utils.Serializer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Simple timer details
 */
public class SimpleTimerDetails implements Externalizable {
	private static final long serialVersionUID = 7646178947769457029L;

	public long[] values;
	public long lastChanged;
	public String function;

	/**
	 * Reads values.length, so values must already be set, either by the timer's getDetails or by
	 * readExternal.
	 */
	public int count() 
	{
		return values.length;
	}

	public String toString() {
		return function + " - elems:" + values.length;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(1);	// Version
		Serializer.writeString(out, function);
		out.writeLong(lastChanged);
		Serializer.writeLongs(out, values);
	}

	public void readExternal(ObjectInput in) throws IOException {
		int ver = in.readInt();
		if (ver >= 1) {
			function = Serializer.readString(in);
			lastChanged = in.readLong();
			values = Serializer.readLongs(in);
		}		
	}
}
