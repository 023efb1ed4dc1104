/*
 * Serializable base for a named summary with a count and a last-change time; subclasses supply the
 * text and raw renderings.
 */
package dk.melnovex.statistics;

import java.io.Serializable;

public abstract class AbstractStatSummary implements Serializable {
	private String name = null;
	private long lastChanged = 0;
	private long count = 0;
	private static final long serialVersionUID = 8661982724819391460L;

	public AbstractStatSummary() {
	}

	public long getCount() {
		return count;
	}

	public long getLastChanged() {
		return lastChanged;
	}

	public String getName() {
		return name;
	}

	public void setCount(long newCount) {
		count = newCount;
	}

	public void setLastChanged(long newLastChanged) {
		lastChanged = newLastChanged;
	}

	public void setName(String newName) {
		name = newName;
	}

	public abstract void toRaw(StringBuffer sbuf);

	/**
	 * Builds the string through the subclass toText, so it matches what toText appends to a
	 * buffer.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		toText(sb);
		return sb.toString();
	}

	public abstract void toText(StringBuffer sbuf);
}
