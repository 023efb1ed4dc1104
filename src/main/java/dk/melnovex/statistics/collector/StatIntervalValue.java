/*
 * Extends StatValue's running statistics with the time span its samples cover. startTime and
 * endTime follow the earliest and latest timestamps seen. Samples arrive through addValue(time,
 * value), and whole intervals merge through append or addStatIntervalValue, which widen the span.
 * The fields start as sentinels so the first sample overwrites both, and the getters hide those
 * sentinels by returning 0 while count is 0.
 */
package dk.melnovex.statistics.collector;

import dk.melnovex.security.utils.RFC822Date;
import dk.melnovex.util.spreadsheet.SylkSpreadsheet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StatIntervalValue extends StatValue implements Externalizable {

	/**
	 * Starts at the largest long so any real time replaces it, while endTime starts at the
	 * smallest; while both sentinels remain, startTime > endTime marks an empty span.
	 */
	protected long startTime = Long.MAX_VALUE;
	protected long endTime = Long.MIN_VALUE;
	private static final long serialVersionUID = -3956409207321423497L;

	/**
	 * The span becomes the union of both, so appending an empty interval leaves the times
	 * unchanged because its sentinels lose both min and max.
	 */
	public void append(StatIntervalValue val) {
		super.append(val);
		endTime = Math.max(endTime, val.endTime);
		startTime = Math.min(startTime, val.startTime);
	}

	/**
	 * Folds the elements into a fresh instance in array order; an empty array yields an empty
	 * instance with sentinel times.
	 */
	public static StatIntervalValue summarize(StatIntervalValue[] elements) {
		StatIntervalValue siv = new StatIntervalValue();
		for (int i = 0; i < elements.length; i++)
			siv.addStatIntervalValue(elements[i]);
		return siv;
	}

	public void reset() {
		super.reset();
		startTime = Long.MAX_VALUE;
		endTime = Long.MIN_VALUE;
	}

	public Object copy() {
		StatIntervalValue siv = new StatIntervalValue();
		siv.count = count;
		siv.maxValue = maxValue;
		siv.minValue = minValue;
		siv.totalValue = totalValue;
		siv.sqrValue = sqrValue;
		siv.startTime = startTime;
		siv.endTime = endTime;
		return siv;

	}

	/**
	 * Locks only this object, not the argument. The max comes from the other when it has samples
	 * and either this was empty before (count now equals the other's count) or its max is larger.
	 * For example, an empty instance merged with one of count 3 and max 300 ends with count 3 and
	 * max 300.
	 */
	public synchronized StatIntervalValue addStatIntervalValue(StatIntervalValue statIntervalValue) {
		count = count + statIntervalValue.getCount();
		if (this.minValue > statIntervalValue.getMinValue())
			this.minValue = (float) statIntervalValue.getMinValue();
		if (statIntervalValue.getCount() > 0 && (count == statIntervalValue.getCount() || this.maxValue < statIntervalValue.getMaxValue()))
			this.maxValue = (float) statIntervalValue.getMaxValue();
		this.totalValue = (float) (getTotalValue() + statIntervalValue.getTotalValue());
		this.sqrValue = (float) (getSqrValue() + statIntervalValue.getSqrValue());
		if (this.startTime > statIntervalValue.startTime)
			this.startTime = statIntervalValue.startTime;
		if (this.endTime < statIntervalValue.endTime)
			this.endTime = statIntervalValue.endTime;
		return this;
	}

	/**
	 * Samples at 100, 200 and 300 give startTime 100 and endTime 300; StatValue then updates count
	 * and totals.
	 */
	public synchronized StatIntervalValue addValue(long time, double value) {
		if (startTime > time)
			startTime = time;
		if (endTime < time)
			endTime = time;
		super.addValue(value);
		return this;
	}

	/**
	 * With count 3 from 100 to 300 ms this returns 60000*3/200 = 900. A zero span, including the
	 * empty case where both getters return 0, returns 0 instead of dividing by zero.
	 */
	public double getCallsPerMin() {
		if (getEndTime() - getStartTime() == 0L)
			return 0;
		return 60000.0 * getCount() / (getEndTime() - getStartTime());
	}

	public long getEndTime() {
		if (count == 0)
			return 0;
		return endTime;
	}

	/**
	 * 200 ms over 3 calls gives about 66.7 ms per call.
	 */
	public double getMillisecPerCall() {
		if (getCount() == 0)
			return 0;
		return (getEndTime() - getStartTime()) / (double) getCount();
	}

	public long getStartTime() {
		if (count == 0)
			return 0;
		return startTime;
	}

	public void setEndTime(long time) {
		this.endTime = time;
	}

	public void setStartTime(long time) {
		this.startTime = time;
	}

	/**
	 * Reads what writeExternal writes, in the same order. Sentinel times pass the order check, so
	 * an empty interval loads. A real span with start after end, or a negative count, raises
	 * IOException. A version below 1 reads nothing more.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int version = in.readInt();
		if (version >= 1) {
			startTime = in.readLong();
			endTime = in.readLong();
			if (startTime != Long.MAX_VALUE && endTime != Long.MIN_VALUE && startTime > endTime)
				throw new IOException("invalid data found, startTime>endTime, statistics data corrupt");
			count = in.readLong();
			if (count < 0)
				throw new IOException("invalid data found, count <0, statistics data corrupt");
			super.readExternal(in);
		}
	}

	public void appendTo(StringBuffer sb) {
		super.appendTo(sb);
		// Uses the getters, so an empty value prints time 0, while toXML and toSylk write the raw
		// fields and show the sentinels.
		sb.append(RFC822Date.at(getStartTime()));
		sb.append("->");
		sb.append(RFC822Date.at(getEndTime()));
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(2); // disk version
		out.writeLong(startTime);
		out.writeLong(endTime);
		out.writeLong(count);
		super.writeExternal(out);
	}

	public void toXML(StringBuffer sb) {
		sb.append("<statvalue ");
		sb.append("mean=\"");
		sb.append(getMeanValue());
		sb.append("\" ");
		sb.append("count=\"");
		sb.append(count);
		sb.append("\" ");
		sb.append("lower95=\"");
		sb.append(getLower95());
		sb.append("\" ");
		sb.append("upper95=\"");
		sb.append(getUpper95());
		sb.append("\" ");
		sb.append("start=\"");
		sb.append(startTime);
		sb.append("\" ");
		sb.append("end=\"");
		sb.append(endTime);
		sb.append("\" ");
		sb.append(" />");
	}

	public void toSylk(SylkSpreadsheet sss) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sss.setValue(sdf.format(new Date(startTime)));
		sss.setValue(sdf.format(new Date(endTime)));
		sss.setValue(getMeanValue());
		sss.setValue(1.0 * count);
		sss.setValue(getMaxValue());
		sss.setValue(getMinValue());
		sss.setValue(getUpper95());
		sss.setValue(getLower95());
		sss.cursorNewLine();
	}

	/**
	 * Rough measurement of the memory used per instance.
	 */
	public static void main(String[] args) throws Exception {
		// The first million instances warm up class loading and heap growth; replacing the array
		// turns them into garbage, which the gc calls try to collect before the baseline l1.
		System.gc();
		System.gc();
		StatIntervalValue[] array = new StatIntervalValue[1000000];
		for (int i = 0; i < array.length; i++) {
			array[i] = new StatIntervalValue();
			array[i].addValue(100, 100);
			array[i].addValue(200, 200);
			array[i].addValue(300, 300);
		}
		array = new StatIntervalValue[1000000];
		System.gc();
		System.gc();
		long l1 = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		System.out.println(l1 + " bytes");
		for (int i = 0; i < array.length; i++) {
			array[i] = new StatIntervalValue();
			array[i].addValue(100, 100);
			array[i].addValue(200, 200);
			array[i].addValue(300, 300);
		}
		System.gc();
		System.gc();
		long l2 = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		System.out.println(l2 + " bytes");
		// Divides the heap growth by the element count, which includes each array slot, to
		// approximate the bytes per instance.
		System.out.println((l2 - l1) / array.length + " bytes");
	}

}
