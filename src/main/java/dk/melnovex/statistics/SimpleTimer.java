/*
 * Records each timing value both in a growable array and in a lazily created StatValue summary,
 * updating the two together in set under the object's lock. getDetails copies the recorded values,
 * the text and Sylk renderings read count, total, mean, minimum and maximum, and the two reset
 * methods clear the array and the summary separately.
 */
package dk.melnovex.statistics;

import dk.melnovex.statistics.collector.StatValue;
import dk.melnovex.util.spreadsheet.SylkSpreadsheet;

public class SimpleTimer extends AbstractStatItem {
	/**
	 * Number of values stored so far, which is also the next free slot in values.
	 */
	private int ofs = 0;
	private int currentLength = 1000;
	private long[] values = new long[currentLength];
	private volatile StatValue sv = null;
	
	public SimpleTimer(Statistics self, String function) {
		super(self, function);
	}

	public void add(long time) 
	{
		synchronized(this) {
			set(time);
		}
	}

	public SimpleTimerDetails getDetails() 
	{
		SimpleTimerDetails details;
		synchronized (this) {
			details = new SimpleTimerDetails();
			// Copies only the first ofs entries, so the snapshot has no unused trailing slots.
			long[] la = new long[ofs];
			System.arraycopy(values, 0, la, 0, ofs);
			details.values = la;
			details.function = function;
			details.lastChanged = lastChanged;
		}
		return details;
	}

	private StatValue getStat() {
		if (sv == null) 
			synchronized(this) {
				if (sv == null)
					sv = new StatValue();
			}
		return sv;
	}

	public Object getSummary() {
		return getStat().copy();
	}
	
	public void resetDetails()
	{
		synchronized (this) {
			ofs = 0;
			currentLength = 1000;
			values = new long[currentLength];
			lastChanged = System.currentTimeMillis();
		}
	}

	/**
	 * Leaves the recorded values and ofs untouched.
	 */
	public void resetSummary() {
		synchronized(this) {
			sv = new StatValue();
		}
	}
	
	// Set a new time
	private void set(long time) {
		synchronized (this) {
			if (ofs >= currentLength) 
			{
				// Grows by half when full: 1000 slots become 1500, then 2250.
				int newLength = currentLength + currentLength / 2;
				long[] newValues = new long[newLength];
				System.arraycopy(values, 0, newValues, 0, currentLength);
				currentLength = newLength;
				values = newValues;
			}
			lastChanged = System.currentTimeMillis();
			values[ofs++] = time;
			getStat().addValue(time);
		}
	}

	public void toRaw(StringBuffer sbuf) {
		synchronized(this) {
			sbuf.append(getFunction());
			sbuf.append("\n");
			for (int i = 0; i < ofs; ++i) {
				if (i > 0)
					sbuf.append(',');
				sbuf.append(String.valueOf(values[i]));
			}
		}
	}

	/**
	 * Six cells in order: function, call count, mean, minimum, maximum, total.
	 */
	public void toSylk(SylkSpreadsheet sp) {
		synchronized (this) {
			sp.setValue(convertSylkString(getFunction()));
			sp.setValue(ofs);
			sp.setValue(getStat().getMeanValue());
			sp.setValue(getStat().getMinValue());
			sp.setValue(getStat().getMaxValue());
			sp.setValue(getStat().getTotalValue());
		}
	}
	
	public void toText(StringBuffer sbuf, String name) {
		synchronized (this) {
			sbuf.append(name);
			sbuf.append("\n");
			sbuf.append("Times called: " + ofs + "\n");
			// Total is shown from one call on; mean, maximum and minimum only once there are at
			// least two.
			if (ofs > 0) 
				sbuf.append("Total time:   " + getStat().getTotalValue() + "\n");
			if (ofs > 1) {
				sbuf.append("Mean time:    " + getStat().getMeanValue() + "\n");
				sbuf.append("Maximum time: " + getStat().getMaxValue() + "\n");
				sbuf.append("Minimum time: " + getStat().getMinValue() + "\n");
			}
		}	
	}
}
