/*
 * Builds a detail snapshot from a live Statistics, keying each item's details by a ServerFunction
 * made of the server and the item's function. Timers and simple timers are taken only when they
 * have recorded at least one entry, while counters are always taken.
 */
package dk.melnovex.statistics;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This subclass of <code>StatisticsData</code> keeps details about
 * the statistics data exported.
 * <p> 
 */
public class StatisticsDetailsData extends StatisticsData
{
  private static final long       serialVersionUID = -5912646648775046748L;

  public StatisticsDetailsData()
  {
  }

  public StatisticsDetailsData(Statistics stats)
  {
    super(stats.getServer());
    setStatistics(stats);
  }

  public void setStatistics(Statistics stats)
  {
    // Locks the same monitor Statistics uses when it creates or resets items, so no item is added
    // or reset while the three tables are walked.
    synchronized (stats) {
      // Set timers
      Hashtable timers = stats.getTimers();
      Hashtable detailsTimers = new Hashtable(timers.size() + 1);
      for(Enumeration elems = timers.elements() ; elems.hasMoreElements() ;) {
        Timer timer = (Timer) elems.nextElement();
        TimerDetails td = timer.getDetails();

        if (td.count() > 0) {
          ServerFunction sf = new ServerFunction(stats.getServer(), timer.getFunction());
          detailsTimers.put(sf, td);
        }
      }

      // Calls the superclass setter directly, so the freshly built table is stored without the
      // clone made by the overrides below.
      super.setTimers(detailsTimers);


      // Set simple timers
      Hashtable simpleTimers = stats.getSimpleTimers();
      Hashtable detailsSimpleTimers = new Hashtable(simpleTimers.size() + 1);
      for(Enumeration elems = simpleTimers.elements() ; elems.hasMoreElements() ;) {
        SimpleTimer simpleTimer = (SimpleTimer) elems.nextElement();
        SimpleTimerDetails std = simpleTimer.getDetails();

        if (std.count() > 0) {
          ServerFunction sf = new ServerFunction(stats.getServer(), simpleTimer.getFunction());
          detailsSimpleTimers.put(sf, std);
        }
      }

      super.setSimpleTimers(detailsSimpleTimers);


      // Set counters 
      Hashtable counters = stats.getCounters();
      Hashtable detailsCounters = new Hashtable(counters.size() + 1);
      for(Enumeration elems = counters.elements() ; elems.hasMoreElements() ;) {
        Counter counter = (Counter) elems.nextElement();
        ServerFunction sf = new ServerFunction(stats.getServer(), counter.getFunction());
        detailsCounters.put(sf, counter.getDetails());
      }

      super.setCounters(detailsCounters);
    }
  }

  /**
   * Stores a shallow clone, so later puts or removes on the caller's table do not reach this
   * object, though the values inside stay shared.
   */
  public void setCounters(Hashtable counters)
  {
    super.setCounters((Hashtable) counters.clone());
  }

  public void setSimpleTimers(Hashtable simpleTimers)
  {
    super.setSimpleTimers((Hashtable) simpleTimers.clone());
  }

  public void setTimers(Hashtable timers)
  {
    super.setTimers((Hashtable) timers.clone());
  }
}//StatisticsDetailsData
