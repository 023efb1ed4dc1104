/*
 * Collects Vectors of statistic values per server and function pair, appending to any Vector
 * already stored under the same ServerFunction key, so data for one pair from several calls ends
 * up in one list. Each add method returns this for chaining, and the has methods report whether a
 * table holds any pair or more than one.
 */
package dk.melnovex.statistics;

import java.util.Vector;

public class StatisticsListData extends StatisticsData
{
    private static final long serialVersionUID = 4339055743792532745L;
	/**
	 * When true, each add method prints its elapsed milliseconds to standard output from its
	 * finally block, early returns included; it starts false and only code in this package can
	 * change it.
	 */
	boolean verbose = false;

    public StatisticsListData addCounters(String server, String function, Vector vecOfStatValues)
    {
      long t = System.currentTimeMillis();
      try {
          // Null or empty input leaves the tables untouched, so no key is ever created with an
          // empty list.
          if(vecOfStatValues == null || vecOfStatValues.isEmpty()) {
              return this;
          }
          ServerFunction sf = new ServerFunction(server, function);

          // A new key stores the caller's Vector itself, so a later append for the same pair also
          // changes the caller's Vector.
          if (getCounters().get(sf) != null)
              ((Vector) getCounters().get(sf)).addAll(vecOfStatValues);
          else
              getCounters().put(sf, vecOfStatValues);
          return this;
      } finally {
			if (verbose) System.out.println("addCounters " + (System.currentTimeMillis() - t) + "ms");
        }
      
    }

	public StatisticsListData addSimpleTimers(String server, String function, Vector vecOfStatValues)
	{
      long t = System.currentTimeMillis();
      try {
          if(vecOfStatValues == null || vecOfStatValues.isEmpty()) return this;

          ServerFunction sf = new ServerFunction(server, function);

          if (getSimpleTimers().get(sf) != null)
              ((Vector) getSimpleTimers().get(sf)).addAll(vecOfStatValues);
          else
              getSimpleTimers().put(sf, vecOfStatValues);
          return this;
      } finally {
			if (verbose) System.out.println("addSimpleTimers " + (System.currentTimeMillis() - t) + "ms");
        }
      
	}

	public StatisticsListData addTimers(String server, String function, Vector vecOfStatIntervalValues)
	{
      long t = System.currentTimeMillis();
      try {
          if(vecOfStatIntervalValues == null || vecOfStatIntervalValues.isEmpty()) return this;

          ServerFunction sf = new ServerFunction(server, function);

          if (getTimers().get(sf) != null) {
        	  ((Vector) getTimers().get(sf)).addAll(vecOfStatIntervalValues);
          } else {
              getTimers().put(sf, vecOfStatIntervalValues);
          }
          return this;
      } finally {
			if (verbose) System.out.println("addTimers " + (System.currentTimeMillis() - t) + "ms");
        }
      
	}
	
	/**
	 * True only when timers hold data for two or more distinct server and function pairs.
	 */
	public boolean hasMultipleTimersData() {
		return getTimers().size() > 1;
	}
	
	public boolean hasMultipleCountersData() {
		return getCounters().size() > 1;
	}

	public boolean hasMultipleSimpleTimersData() {
		return getSimpleTimers().size() > 1;
	}

	public boolean hasTimersData() {
		return getTimers().size() > 0;
	}

	public boolean hasCountersData() {
		return getCounters().size() > 0;
	}

	public boolean hasSimpleTimersData() {
		return getSimpleTimers().size() > 0;
	}
}//StatisticsListData
