/*
 * Collects values for one function name off the calling thread: add stamps the time and, unless
 * statistics are disabled, queues on the executor a task that folds the value into a per-second
 * StatIntervalValue in a concurrent map and into a running summary. getDetails snapshots the
 * per-second values into a TimerDetails, the reset methods replace the map or the summary, and
 * toRaw, toSylk and toText render the summary.
 */
package dk.melnovex.statistics;

import dk.melnovex.statistics.collector.StatIntervalValue;
import dk.melnovex.util.spreadsheet.SylkSpreadsheet;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;

public class Timer extends AbstractStatItem {
	private ConcurrentMap timers = null;
	protected StatIntervalValue siv = new StatIntervalValue();
	private Executor executor;

	Timer(Statistics stat, String function, Executor executor) {
		super(stat, function);
		timers = new java.util.concurrent.ConcurrentHashMap();
		this.executor=executor;
	}
	
	public void add(long value) {
		lastChanged = System.currentTimeMillis();
		// The time is copied into a final local so the task files the value under the time of the
		// call, not the time the executor gets round to running it.
		final long timed=lastChanged;
		if (!this.self.isStatisticsDisabled()) {
			executor.execute(new Runnable() {
				public void run() {
					 // one interval value per second
					 Long key=new Long(timed/1000);
					 StatIntervalValue nsiv= new StatIntervalValue();
					// putIfAbsent lets two tasks for the same second share one instance: the task
					// that loses the race gets the winner's value back and adds to that. Example:
					// times 5 250 and 5 900 ms both map to key 5.
					StatIntervalValue siv=(StatIntervalValue)timers.putIfAbsent(key, nsiv);
					if (siv==null) siv=nsiv;
					 siv.addValue(timed, value);
					lastChanged = System.currentTimeMillis();
					
					// getStat is read when the task runs, so values still queued after
					// resetSummary go into the new summary.
					getStat().addValue(timed, value);
				}});
		}	
	}
	
	public TimerDetails getDetails() {
		synchronized (this) {
			TimerDetails details = new TimerDetails();
			details.function = function;
			details.lastChanged = this.lastChanged;
			// Values are copied in the map's iteration order, which a ConcurrentHashMap does not
			// tie to the key, so the array is not sorted by second.
			StatIntervalValue[] array=new StatIntervalValue[timers.size()];
			Iterator valueIterator= timers.values().iterator(); 
			for (int i=0; i < array.length; i++) {
				array[i]=(StatIntervalValue)valueIterator.next();
			}
			details.timers=array;

			return details;
		}
	}

	private StatIntervalValue getStat() {
		return siv;
	}

	public Object getSummary() {
		return getStat().copy();
	}
	
	public void resetDetails() {
		synchronized (this) {
			timers = new ConcurrentHashMap();
			lastChanged = System.currentTimeMillis();
		}
	}
	public void resetSummary() {
		synchronized (this) {
			siv = new StatIntervalValue();
		}
	}

	public void toRaw(StringBuffer sbuf) {
		synchronized (this) {
			sbuf.append(getFunction());
			sbuf.append(',');
			sbuf.append(getLastChanged());
			sbuf.append(',');
			sbuf.append(siv);
		}
	}

	public String toString() {
		return getFunction() + " # elements:" + getStat().getCount() + " lastChanged:" + new Date(getLastChanged());
	}

	/**
	 * 	<TR><TD>Column</TD><TH>Information</TH></TR>
	 *	<TR><TD>0</TD><TD>function/variable name</TD></TR>
	 *	<TR><TD>1</TD><TD># of times called</TD></TR>
	 *	<TR><TD>2</TD><TD>mean</TD></TR>
	 *	<TR><TD>3</TD><TD>min</TD></TR>
	 *	<TR><TD>4</TD><TD>max</TD></TR>
	 *	<TR><TD>5</TD><TD>sum</TD></TR>
	 */
	public void toSylk(SylkSpreadsheet sp) {
		synchronized (this) {
			sp.setValue(convertSylkString(getFunction()));
			sp.setValue(getStat().getCount());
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
			sbuf.append("Times called: " + getStat().getCount() + "\n");
			sbuf.append("calls pr min: " + getStat().getCallsPerMin() + "\n");
			sbuf.append("millisec pr call: " + getStat().getMillisecPerCall() + "\n");
			// Total is shown from the first call on; mean, maximum and minimum are shown only once
			// there are at least two calls.
			if (getStat().getCount() > 0)
				sbuf.append("Total time:   " + getStat().getTotalValue() + "\n");
			if (getStat().getCount() > 1) {
				sbuf.append("Mean time:    " + getStat().getMeanValue() + "\n");
				sbuf.append("Maximum time: " + getStat().getMaxValue() + "\n");
				sbuf.append("Minimum time: " + getStat().getMinValue() + "\n");
			}

		}

	}

}
