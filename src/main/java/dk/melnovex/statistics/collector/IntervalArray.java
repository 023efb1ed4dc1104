package dk.melnovex.statistics.collector;

import dk.melnovex.log.Logger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * Implementation of an array, where objects can be added over time and 
 * elements older than range in the array are discarded.  The range is made up discrete steps,
 * stepsize=range/arraylength.
 */
public class IntervalArray implements Externalizable {
	
	private static final String loggerName = "STATAGENT"; //$NON-NLS-1$
	public transient static boolean verbose = false;
	public static boolean dontRemoveOld = false;

	protected String server;
	protected String function;

	/**
	 * The array is organized into slots, a slot can be null or full.
	 */
	private StatIntervalValue[] array;

	/**
	 * The number of slots in the array, the number is used
	 * to slice the range into equal discrete parts of stepsize
	 */
	private int arrayLen = 0;

	/**
	 * This variable stores the lastest date (timestamp) for objects entered
	 */
	private long lastest = 0;
	
	/**
	 * The size in millisec of a slot
	 */
	private long step = 0;
	
	/**
	 * The total time span this array covers.
	 */
	private long range = 0;

	/**
	 * The number of slots in the array with elements
	 */
	private int count = 0;

	protected IntervalArray() {
	}

	private void init() {
		array = new StatIntervalValue[arrayLen];
		// For example, a range of 1,800,000 ms over 900 slots gives a step of 2,000 ms. The
		// division truncates, and an arrayLen of 0 throws ArithmeticException.
		step = range / arrayLen;
	}

	public IntervalArray(int arrayLen, long range) {
		this.arrayLen = arrayLen;
		this.range = range;
		init();
	}
	public long getTimeSlotLength() {
		return step;
	}
	
	public IntervalArray(String server, String function, long range, int arraySize) {
		this(arraySize, range);

		if (server == null || server.equals(""))
			throw new IllegalArgumentException("server =" + server);
		if (function == null || function.equals(""))
			throw new IllegalArgumentException("function =" + function);

		this.server = server;
		this.function = function;
	}

	public synchronized void addValue(StatIntervalValue siv) {
		// The midpoint of the interval decides its slot, so startTime 1,000 and endTime 3,000 give
		// 2,000.
		long sampleTime=(siv.endTime-siv.startTime)/2+siv.startTime;
		try {

			// older elements do not move lastest
			if (sampleTime > lastest) {
				// Slots between the old and new newest time still hold data from the previous lap
				// round the ring, so they are emptied before reuse.
				clear(lastest, sampleTime);
				lastest = sampleTime;
			}
			// Only the window (lastest - range + step, lastest] is kept. An older time would map
			// onto a slot that now holds newer data.
			if (sampleTime <= lastest - range + step) {
				// ignore elements older than 'range'
				return;
			}
			// A negative time gives a negative index, because Java's % keeps the sign. The array
			// access then throws, and the catch below drops the value silently.
			int idx = index(sampleTime);
			if (array[idx] == null) {
				array[idx] = new StatIntervalValue();
				// count must always equal the number of non-null slots, and getCount throws when
				// they differ.
				count++;
			}
			if (verbose) {
				if (Logger.isDebugEnabled(loggerName)) 
					Logger.debug(loggerName, "STATAGENT40001",  server + ":" + function + " -  adding at " + index(sampleTime) + " # " + count);  //$NON-NLS-1$//$NON-NLS-2$
			}
			array[idx].addStatIntervalValue(siv);
		} catch (IndexOutOfBoundsException e) {
			if (verbose) {
				if (Logger.isDebugEnabled(loggerName)) 
					Logger.debug(loggerName, "STATAGENT40002",  server + ":" + function + " -  ignoring " + sampleTime);  //$NON-NLS-1$//$NON-NLS-2$
			}
		}
	}
	/**
	 * Same rules as addValue(StatIntervalValue), with the sample time given directly.
	 */
	public synchronized void addValue(long sampleTime, long value) {
		try {
			// older elements do not move lastest
			if (sampleTime > lastest) {
				clear(lastest, sampleTime);
				lastest = sampleTime;
			}
			if (sampleTime <= lastest - range + step) {
				// ignore elements older than 'range'
				return;
			}
			int idx = index(sampleTime);
			if (array[idx] == null) {
				array[idx] = new StatIntervalValue();
				count++;
			}
			if (verbose) {
				if (Logger.isDebugEnabled(loggerName)) 
					Logger.debug(loggerName, "STATAGENT40003", server + ":" + function + " -  adding at " + index(sampleTime) + " # " + count); //$NON-NLS-1$//$NON-NLS-2$
			}
			array[idx].addValue(sampleTime, value);
		} catch (IndexOutOfBoundsException e) {
			if (verbose) {
				if (Logger.isDebugEnabled(loggerName)) 
					Logger.debug(loggerName, "STATAGENT40004",  server + ":" + function + " -  ignoring " + sampleTime);  //$NON-NLS-1$//$NON-NLS-2$
			}
		}

	}

	private synchronized void clearAtIndex(int i) {
		if (array[i] != null) {
			array[i] = null;
			count--;
			if (count != getCount()) {
				Logger.error(loggerName, "STATAGENT10001", null, "statistics data corrupt, counts out of synchronization"); //$NON-NLS-1$//$NON-NLS-2$
			}
			if (Logger.isDebugEnabled(loggerName)) 
				Logger.debug(loggerName, "STATAGENT40005", server + ":" + function + " -  cleared element at index: " + i + " total slots in array=" + count + " "+ getCount()); //$NON-NLS-1$//$NON-NLS-2$
		}
	}

	/**
	 * Clears the slots after the slot of fromMillisec up to and including
	 * the slot of toMillisec, or the whole array if the span covers the range.
	 */
	private synchronized void clear(long fromMillisec, long toMillisec) {
		int toIndex = index(toMillisec);
		int fromIndex = index(fromMillisec);
		if (fromMillisec > toMillisec) {
			return;
		}
		// Indices wrap modulo arrayLen, so a span of a full range or more is handled by clearing
		// the whole array.
		if (toMillisec - fromMillisec >= range) {
			for (int i = 0; i < arrayLen; i++) {
				clearAtIndex(i);
			}
			if (verbose) {
				if (Logger.isDebugEnabled(loggerName)) 
					Logger.debug(loggerName, "STATAGENT40006",  server + ":" + function + " -  cleared entire array");  //$NON-NLS-1$//$NON-NLS-2$
			}
			return;
		}
		// Both times fall in one slot, so there is nothing new to clear.
		if (toIndex == fromIndex) {
			return;
		}

		// Starts after fromIndex so the previous newest slot survives, and stops after clearing
		// toIndex.
		int i = fromIndex;
		do {
			i = (i + 1) % arrayLen;
			clearAtIndex(i);
		} while (i != toIndex);
	}

	/**
	 * Recounts the slots with a full scan and throws on a mismatch with count. With verbose set it
	 * also prints a slot map, where X marks lastest's slot.
	 */
	public int getCount() {
		int localcount = 0;
		for (int i = 0; i < arrayLen; i++) {
			if (array[i] != null) {
				localcount++;
				if (verbose) {
					if (i == index(lastest)) {
						System.out.print("X"); //$NON-NLS-1$
					} else {
						System.out.print("x"); //$NON-NLS-1$
					}

				}
			} else {
				if (verbose) {
					System.out.print("-"); //$NON-NLS-1$
				}
			}
		}
		if (verbose) {
			System.out.println(""); //$NON-NLS-1$
		}
		if (localcount != count) {
			throw new RuntimeException("count out of sync");
		}
		return localcount;
	}

	/**
	 * @param timeMillisec the time in millisec
	 * @return the index for the time specified
	 * @throws IndexOutOfBoundsException unless dontRemoveOld is set, if timeMillisec is equal or less than
	 * lastest minus range plus step, or bigger than lastest 
	 */
	public int getIndex(long timeMillisec) throws IndexOutOfBoundsException {
		// dontRemoveOld skips both bounds checks, so an index is returned for any time.
		if (!dontRemoveOld) {
			if (timeMillisec <= lastest - range + step) {
				throw new IndexOutOfBoundsException("timeMillisec not in array");
			}
			if (timeMillisec > lastest) {
				throw new IndexOutOfBoundsException("timeMillisec not in array");
			}
		}
		return index(timeMillisec);
	}
	
	public long getLastest() {
		return lastest;
	}
	
	protected StatIntervalValue getStatInterval(int index) {
		return array[index]; 
	}
	
	public StatIntervalValue[] get(long startTimeMillisec, long endTimeMillisec) {
		Vector list =getValues(startTimeMillisec,  endTimeMillisec, false);
		StatIntervalValue[] sivs = new StatIntervalValue[list.size()];
		list.copyInto(sivs);
		return sivs;
	}

	/**
	 * get values between two time spans
	 * 
	 * @param startTimeMillisec startTime
	 * @param endTimeMillisec endTime
	 * @param summarize if true then summarize points, i.e. only return one new point
	 * @return a vector of StatIntervalValue
	 */
	public synchronized Vector getValues(long startTimeMillisec, long endTimeMillisec, boolean summarize) {
		StatIntervalValue resultSiv = new StatIntervalValue();
		// Empty when the request lies wholly before the window or wholly after lastest.
		if (endTimeMillisec < lastest - range) {
			return new Vector();
		}
		if (startTimeMillisec > lastest) {
			return new Vector();
		} 
		// this operation is limited to the window of the range in the array
		if (startTimeMillisec < lastest - range + step) {
			startTimeMillisec = lastest - range + step;
		}
		// if time > lastest, then adjust time to lastest point
		if (endTimeMillisec > lastest) {
			endTimeMillisec = lastest;
		}
		Vector result =  new Vector();
		// Stepping to just below end + step makes sure the slot holding endTimeMillisec is visited even
		// when start is not aligned to a slot.
		for (long i = startTimeMillisec; i < endTimeMillisec+step; i += step) {
			int idx = index(i);
			StatIntervalValue siv = array[idx];
			// siv is in range and idx is in range
			if ((siv != null) && (siv.startTime >= startTimeMillisec)  && (endTimeMillisec >= siv.endTime)) {
				if (verbose) {
					if (Logger.isDebugEnabled(loggerName)) 
						Logger.debug(loggerName,"STATAGENT40007","index:" + idx);  //$NON-NLS-1$
				}
				if (summarize) {
					resultSiv.addStatIntervalValue(siv);
				} else {
					result.addElement(siv);
				}
			}
		}
		// With no matching slot the result stays empty instead of holding a zero-count value.
		if (summarize && resultSiv.getCount() != 0) {
			result.addElement(resultSiv);
		}
		return result;
	}

	/**
	 * Gets all the elements in the array
	 * @return a Vector with all elements in the array
	 */
	public Vector getAll(boolean summarize) {
		// getValues clamps both bounds to the window, so Long.MAX_VALUE never reaches index().
		return getValues(0, Long.MAX_VALUE, summarize);
	}

	private int index(long timeMillisec) {
		// Example with arrayLen 900 and range 1,800,000: time 4,000 gives 4,000*900/1,800,000 = 2.
		// The product is formed first and must fit in a long.
		return (int) (timeMillisec * arrayLen / range % arrayLen);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Every version of 1 or more is read with the same layout.
		int version = in.readInt();
		if (version >= 1) {
			long s1=System.currentTimeMillis();
			server = in.readUTF();
			if (server.equals(""))  { //$NON-NLS-1$
				throw new IOException("invalid data found, server=\"\", statistics data corrupt"); //$NON-NLS-1$
			}
			function = in.readUTF();
			if (function.equals("")) {  //$NON-NLS-1$
				throw new IOException(server+" invalid data found, function=\"\", statistics data corrupt");  //$NON-NLS-1$
			}
			arrayLen = in.readInt();
			if (arrayLen < 0) {
				throw new IOException(server+":"+function+" invalid data found, arrayLen <0, statistics data corrupt");  //$NON-NLS-1$//$NON-NLS-2$
			}
			array = new StatIntervalValue[arrayLen];

			lastest = in.readLong();
			if (lastest < 0) {
				throw new IOException(server+":"+function+" invalid data found, lastChanged <0, statistics data corrupt");  //$NON-NLS-1$//$NON-NLS-2$
			}
			range = in.readLong();
			// step and range come from the stream rather than being recomputed, so they stay as
			// the writer had them.
			step = in.readLong();
			count = in.readInt();
			if (count < 0) {
				throw new IOException(server+":"+function+" invalid data found, count <0, statistics data corrupt");  //$NON-NLS-1$//$NON-NLS-2$
			}
			if (count > arrayLen) {
				throw new IOException(server+":"+function+" invalid data found, count > arrayLen, statistics data corrupt");  //$NON-NLS-1$//$NON-NLS-2$
			}
			boolean oldData=false;
			// Entries are pairs of slot index and value. An index outside the array counts as
			// obsolete and is dropped, and count is lowered to match.
			for (int i = 0, n = count; i < n; i++) {
				int ofs =in.readInt();
				StatIntervalValue siv =new StatIntervalValue();
				siv.readExternal(in);
				try {
					setStatInterval(ofs, siv);
				}
				catch (IndexOutOfBoundsException e){
					oldData=true;
					count--;
				}
			}
			if (oldData && Logger.isDebugEnabled(loggerName)) { 
				Logger.debug(loggerName, "STATAGENT40008","statistics some data was ignored/discarded during load/transfer, data for " + server+":"+function + " was obsolete "); //$NON-NLS-1$
			}
			if (verbose) {
				if (Logger.isDebugEnabled(loggerName)) 
					Logger.debug(loggerName,"STATAGENT40009", "array " + server+":"+function+"#" + this.getCount() + " readExternal took " + (System.currentTimeMillis() - s1) + "ms");  //$NON-NLS-1$//$NON-NLS-2$
			}
		}

	}
	protected void setStatInterval(int index, StatIntervalValue siv) {
		array[index] = siv; 
	}

	
	public synchronized void writeExternal(ObjectOutput out) throws IOException {
		// Writes version 2, but the layout below is the one readExternal reads for every version.
		out.writeInt(2);
		long s1=System.currentTimeMillis();
		
		// version 1 data from here
		if (server==null|| function==null) {
			throw new IOException("invalid data found, server or function names is null, statistics data corrupt, could be initialization error");
		}
		// readExternal rejects empty names, so they are refused here before anything is written.
		if (server.equals("") || function.equals(""))  { //$NON-NLS-1$//$NON-NLS-2$
			throw new IOException("invalid data found, server or function names is \"\", statistics data corrupt, could be initialization error"); //$NON-NLS-1$
		}
		out.writeUTF(server);
		out.writeUTF(function);
		out.writeInt(arrayLen);
		out.writeLong(lastest);
		out.writeLong(range);
		out.writeLong(step);
		// The reader expects exactly count index and value pairs, so count must equal the non-null
		// slots written below.
		out.writeInt(count);
		for (int i = 0; i < arrayLen; i++) {
			if (array[i] != null) {
				out.writeInt(i);
				array[i].writeExternal(out);
			}
		}
		if (verbose) {
			if (Logger.isDebugEnabled(loggerName)) 
				Logger.debug(loggerName,"STATAGENT40010", "array " + server+":"+function + " writeExternal took " + (System.currentTimeMillis() - s1) + "ms"); //$NON-NLS-1$ ////$NON-NLS-2$
		}
		
	}
	public void toXML(StringBuffer sb) {
		// Double quotes in function become apostrophes so the attribute stays well formed.
		sb.append("<interval server=\""+server.replace('"','\'')+"\" function=\""+function.replace('"','\'')+"\" arraylen=\""+arrayLen+"\" lastChanged=\""+lastest+"\">\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		for (int i = 0; i < arrayLen; i++) {
			if (array[i] != null) {
				sb.append("<intervalelem index=\""+i+"\">"); //$NON-NLS-1$ //$NON-NLS-2$
				array[i].toXML(sb);
				sb.append("\n");
				sb.append("</intervalelem>\n");
			}
		}
		sb.append("</interval>\n");		
	}

	public String toString() {
		return server+"::"+function;
	}

	public long getRange() {
		return range;
	}

	/**
	 * Experimental conversion to samples based on mean values
	 * @return values for the statintervalvalue array
	 */
	public double[] toSampleArray() {
		double[] samples = new double[array.length];
		// samples[0] is the oldest slot, the one after lastest's slot. Empty slots stay 0.0.
		int latestIndex=index(lastest);
		// start with the oldest slot, i.e. the one after lastest
		int idx=(latestIndex+1) % array.length;
		for (int i = 0; i < array.length; i++) {
			StatIntervalValue siv = array[idx];
			idx=(idx+1) % array.length;
			if (siv != null) {
				samples[i] = siv.getMeanValue();
			}
		}
		
		return samples;
	}

}
