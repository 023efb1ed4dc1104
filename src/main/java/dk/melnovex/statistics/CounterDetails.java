/*
 * Serializable snapshot of a Counter, written as a version number followed by function,
 * lastChanged and count.
 */
package dk.melnovex.statistics;

import dk.melnovex.security.utils.Serializer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Counter details
 */
public class CounterDetails implements Externalizable {
	private static final long serialVersionUID = 749244966016317283L;

	public long count;
	public long lastChanged;
	public String function;

	public long count() 
	{
		return count;
	}

	public String toString() {
		return function + " - count:" + count;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(1);	// Version
		Serializer.writeString(out, function);
		out.writeLong(lastChanged);
		out.writeLong(count);
	}

	/**
	 * Reads fields in the same order writeExternal writes them; a version below 1 reads nothing
	 * more and leaves the defaults.
	 */
	public void readExternal(ObjectInput in) throws IOException {
		int ver = in.readInt();
		if (ver >= 1) {
			function = Serializer.readString(in);
			lastChanged = in.readLong();
			count = in.readLong();
		}
	}	
}
