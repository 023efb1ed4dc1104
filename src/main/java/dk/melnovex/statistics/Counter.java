/*
 * Thread-safe counter whose every change passes through set, which stamps lastChanged, stores the
 * new count and feeds that count into a lazily created StatValue summary. getDetails takes a
 * locked snapshot, and resetDetails and resetSummary clear the count and the summary separately.
 */
package dk.melnovex.statistics;

import dk.melnovex.statistics.collector.StatIntervalValue;
import dk.melnovex.statistics.collector.StatValue;
import dk.melnovex.util.spreadsheet.SylkSpreadsheet;

import java.util.Date;

public class Counter extends AbstractStatItem 
{
	private long count = 0;
	/**
	 * Volatile so the unlocked null check in getStat sees a fully assigned reference.
	 */
	private volatile StatValue sv = null;
	
	public Counter(Statistics self, String name) {
		super(self, name);
	}

	public void decrement() {
		synchronized(this) {
			set(count - 1);
		}
	}

	public void decrement(long value) {
		synchronized(this) {
			set(count - value);
		}
	}

	public CounterDetails getDetails() {
		CounterDetails details;
		synchronized (this) {
			details = new CounterDetails();
			details.count = count;
			details.function = getFunction();
			details.lastChanged = lastChanged;
		}
		return details;
	}

	/**
	 * Double-checked creation: the second null test under the lock keeps two threads from each
	 * installing a new StatValue.
	 */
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

	public void  increment() {
		synchronized(this) {
			set(count + 1);
		}
	}

	/**
	 * The summary records the resulting count, not the step: with count 4, increment(3) calls
	 * set(7) and adds 7.
	 */
	public void increment(long value) {
		synchronized(this) {
			set(count + value);
		}
	}

	public void resetDetails()
	{
		synchronized (this) {
			count = 0;
			lastChanged = System.currentTimeMillis();
		}
	}
	
	/**
	 * Installs a StatIntervalValue, a type assignable to StatValue, while count and lastChanged
	 * stay as they are.
	 */
	public void resetSummary() {
		synchronized (this) {
			sv = new StatIntervalValue();
		}
	}

	public void set(long value) {
		synchronized (this) {
			lastChanged = System.currentTimeMillis();
			count = value;
			getStat().addValue(value);
		}
	}
	
	public void toRaw(StringBuffer sbuf) {
		synchronized(this) {
			sbuf.append(getFunction());
			sbuf.append(',');
			sbuf.append(getLastChanged());
			sbuf.append(',');
			sbuf.append(Long.toString(count));
		}
	}

	public void toSylk(SylkSpreadsheet sp) {
		synchronized (this) {
			sp.setValue(convertSylkString(getFunction()));
			sp.setValue(count);
		}
	}
	
	public synchronized void toText(StringBuffer sbuf, String name) {
		synchronized (this) {
			sbuf.append(name);
			sbuf.append("\n");
			sbuf.append("Counter:     " + count + "\n");
			sbuf.append("Last update: " + new Date(getLastChanged()) + "\n");
		}	
	}
}
