/*
 * Holds one exported snapshot of statistics: a server name, the time the object was created, and
 * three lazily created Hashtables for counters, simple timers and timers, which subclasses fill
 * through the setters. add merges another snapshot into this one key by key, and writeExternal and
 * readExternal move the server name and the three tables as a versioned stream. The export time is
 * not written, so an object read back reports when it was itself constructed.
 */
package dk.melnovex.statistics;

import dk.melnovex.security.utils.Serializer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
Marshaling/unmarshaling of <code>Statistics</code>.
 */
public abstract class StatisticsData implements Externalizable
{
  private long         time          = System.currentTimeMillis();
  private String       server        = null;
  private Hashtable    counters        = null;
  private Hashtable    simpleTimers    = null;
  private Hashtable   timers         = null;

  public StatisticsData()
  {
  }

  public StatisticsData(String server)
  {
    this.server = server;
  }

  /**
   * Get counters
   */
  public Hashtable getCounters()
  {
    // The getters create an empty table on first use, so callers never get null, but writeExternal
    // reads the fields directly and so sees null for a table that was never set or touched.
    if (counters == null)
      counters = new Hashtable();

    return counters;
  }

  /**
   * Get server name
   */
  public String getServer()
  {
    return server;
  }

  /**
   * Get simple timers
   */
  public Hashtable getSimpleTimers()
  {
    if (simpleTimers == null)
      simpleTimers = new Hashtable();

    return simpleTimers;
  }

  /**
   * Get exporting time
   */
  public long getTime()
  {
    return time;
  }

  /**
   * Get timers
   */
  public Hashtable getTimers()
  {
    if (timers == null)
      timers = new Hashtable();

    return timers;
  }

  /**
   * Set counters
   */
  public void setCounters(Hashtable counters)
  {
    this.counters = counters;
  }

  /**
   * Set simple timers
   */
  public void setSimpleTimers(Hashtable simpleTimers)
  {
    this.simpleTimers = simpleTimers;
  }

  /**
   * Set timers
   */
  public void setTimers(Hashtable timers)
  {
    this.timers = timers;
  }

  public String toString()
  {
    return server + ": counters:" + getCounters().size() + " simpleTimers:" + getSimpleTimers().size() + " timers:" + getTimers().size();
  }

  /**
   * Merges sd into this object and returns this; a null sd changes nothing. Keys must be
   * ServerFunction and values Vector. A key on both sides gets sd's elements appended to this
   * side's Vector, while a new key stores sd's Vector itself, so both objects then share it. For
   * example, this {A:[v1]} plus sd {A:[v2], B:[v3]} gives {A:[v1, v2], B: sd's own [v3]}.
   */
  public StatisticsData add(StatisticsData sd)
  {
    if(sd == null) {
      return this;
    } else {
      Enumeration e;
      ServerFunction sf; 
      e = sd.getCounters().keys();

      while(e.hasMoreElements()) {
        sf = (ServerFunction)e.nextElement();

        if (getCounters().get(sf) != null) {
          ((Vector)getCounters().get(sf)).addAll((Vector)sd.getCounters().get(sf));
        } else
          getCounters().put(sf, sd.getCounters().get(sf));
      }

      e = sd.getSimpleTimers().keys();

      while(e.hasMoreElements()) {
        sf = (ServerFunction)e.nextElement();

        if (getSimpleTimers().get(sf) != null) {
          ((Vector)getSimpleTimers().get(sf)).addAll((Vector)sd.getSimpleTimers().get(sf));
        } else
          getSimpleTimers().put(sf, sd.getSimpleTimers().get(sf));
      }

      e = sd.getTimers().keys();

      while(e.hasMoreElements()) {
        sf = (ServerFunction)e.nextElement();

        if (getTimers().get(sf) != null) {
          ((Vector)getTimers().get(sf)).addAll((Vector)sd.getTimers().get(sf));
        } else
          getTimers().put(sf, sd.getTimers().get(sf));
      }

      return this;
    }
  }

  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    // Version marker; readExternal reads no field when the stored value is below 1, leaving the
    // tables for the getters to create empty.
    out.writeInt(1);  // version
    Serializer.writeString(out, server); 
    Serializer.writeHashtable(out, counters); 
    Serializer.writeHashtable(out, simpleTimers); 
    Serializer.writeHashtable(out, timers); 
  }

  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    int ver = in.readInt();

    if (ver >= 1) {
      server = Serializer.readString(in); 
      counters = Serializer.readHashtable(in); 
      simpleTimers = Serializer.readHashtable(in); 
      timers = Serializer.readHashtable(in); 
    }
  }
}//StatisticsData
