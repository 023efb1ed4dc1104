package dk.melnovex.statistics;

import dk.melnovex.util.spreadsheet.CellFormat;
import dk.melnovex.util.spreadsheet.SylkSpreadsheet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import net.jalrevan.security.framework.concurrent.Executors;

/**
 * Statistics and profiling support
 *
 */
public class Statistics
{
    private String server = null;
    private Hashtable counters = new Hashtable();
    private Hashtable simpleTimers = new Hashtable(); 
    private Hashtable timers = new Hashtable();
    private long lastReset = System.currentTimeMillis();
    private boolean isDisabled;
    private Properties config = new Properties();
	private ExecutorService executor;
    
    /**
     * Every instance, including each one made by copy(), creates its own queued pool named
     * "statistics"; the pool is handed to every Timer this object creates.
     */
    public Statistics(String server) {
        this.server = server;
        executor = Executors.newQueuedThreadPool("statistics");
    }

    /**
     * Create a copy of the current statistics without clearing it.
     * 
     * @return a copy of the current statistics
     */
    public synchronized Statistics copy()
    {
        Statistics stats = new Statistics(server);

        // Hashtable.clone is shallow: the copy gets its own maps but shares the same Counter and
        // Timer objects, so later updates to an item show in both.
        stats.counters = (Hashtable) counters.clone();
        stats.timers = (Hashtable) timers.clone();
        stats.simpleTimers = (Hashtable) simpleTimers.clone();
        return stats;
    }
    /**
     * Gets a counter with the given name.
     * Entries are created if they don't exists.
     * @param name the counter name (Override toString for the function being counted to ease administration)
     * @return Counter
     */
    public Counter getCounter(String name)
    {
        // The lookup runs without this object's lock, since Hashtable.get locks the table itself.
        // Only creating and storing a new entry takes the lock. An entry under this name that is
        // not a Counter is replaced.
        Object o = counters.get(name);
        if (o != null && o instanceof Counter)
            return (Counter) o;
        
        synchronized (this) {
            o = counters.get(name);
            if (o instanceof Counter)
                return (Counter) o;
            Counter c = new Counter(this, name);
            counters.put(name, c);
            return c;
        }
    }

    /** 
     * Get counters hashtable with all
     * counters
     * @return counters hashtable
     */
    public Hashtable getCounters()
    {
        // Returns the live table, not a copy. Changes made through it act directly on this
        // object's counters.
        return counters;
    }

    /**
     * Get server name
     * @return server name
     */
    public String getServer()
    {
        return server;
    }

    /**
     * Get simple timer with the given name
     * @param name simple timer name (Override toString for the function being timed to ease administration
     * @return SimpleTimer
     */
    public SimpleTimer getSimpleTimer(String name)
    {
        // Same lookup-then-create pattern as getCounter.
        Object o = simpleTimers.get(name);
        if (o != null && o instanceof SimpleTimer)
            return (SimpleTimer) o;
            
        synchronized (this) {
            o = simpleTimers.get(name);
            if (o instanceof SimpleTimer)
                return (SimpleTimer) o;
            SimpleTimer t = new SimpleTimer(this, name);
            simpleTimers.put(name, t);
            return t;
        }
    }

    /** 
     * Get simple timers hashtable with all
     * simple timers
     * @return simple timers hashtable
     */
    public synchronized Hashtable getSimpleTimers()
    {
        return simpleTimers;
    }

    /**
     * Gets a timer with the given name. 
     * Entries are created if they don't exists.
     * @param name the timer name (override toString for the function being timed to ease administration)
     * @return a new Timer embedded in Statistics
     */
    public Timer getTimer(String name)
    {
        // Same lookup-then-create pattern as getCounter. Each new Timer receives this object's
        // executor.
        Object o = timers.get(name);
        if (o != null && o instanceof Timer)
            return (Timer) o;
        
        synchronized (this) {
            o = timers.get(name);
            if (o instanceof Timer)
                return (Timer) o;
            Timer t = new Timer(this, name, executor);

            timers.put(name, t);
            return t;
        }
    }

    /** 
     * Get timers hashtable with all
     * timers
     * @return timers hashtable
     */
    public synchronized Hashtable getTimers()
    {
        return timers;
    }

    /**
     * Get number of milliseconds since last reset.
     *
     * @return number of milliseconds since last reset.
     */
    public long getTimeSinceLastReset()
    {
        return System.currentTimeMillis() - lastReset;
    }

    /**
     * Reset the details information in all statistics items
     */
    public synchronized void resetDetails()
    {
        // Both resetDetails and resetSummary move lastReset, so getTimeSinceLastReset measures
        // from whichever of them ran last.
        lastReset = System.currentTimeMillis();

        // Reset counters
        for(Enumeration elems = getCounters().elements() ; elems.hasMoreElements() ;) {
            Counter counter = (Counter) elems.nextElement();
            counter.resetDetails();
        }

        // Reset simple timers
        for(Enumeration elems = getSimpleTimers().elements() ; elems.hasMoreElements() ;) {
            SimpleTimer simpleTimer = (SimpleTimer) elems.nextElement();
            simpleTimer.resetDetails();
        }

        // Reset timers
        for(Enumeration elems = getTimers().elements() ; elems.hasMoreElements() ;) {
            Timer timer = (Timer) elems.nextElement();
            timer.resetDetails();
        }
    }

    /**
     * Export the details information and resets it
     * @return StatisticsDetailsData object
     */
    public synchronized StatisticsDetailsData toDetailsDataAndReset()
    {
        // The export must be built before the reset, or it would contain the just-cleared details.
        // Holding the lock across both steps keeps any other synchronized method from running
        // between them.
        StatisticsDetailsData sdd = new StatisticsDetailsData(this);

        resetDetails();
        return sdd;
    }

    /**
     * Export the details information without resetting it
     * @return StatisticsDetailsData object
     */
    public synchronized StatisticsDetailsData toDetailsData()
    {
        return new StatisticsDetailsData(this);
    }

    /**
     * Export the summary data
     * @return StatisticsSummaryData object
     */
    public synchronized StatisticsSummaryData toSummaryData()
    {
        return new StatisticsSummaryData(this);
    }

    /**
     * Reset the current statistics
     */
    public synchronized void resetSummary()
    {
        lastReset = System.currentTimeMillis();

        // Reset counters
        for(Enumeration elems = getCounters().elements() ; elems.hasMoreElements() ;) {
            Counter counter = (Counter) elems.nextElement();
            counter.resetSummary();
        }

        // Reset simple timers
        for(Enumeration elems = getSimpleTimers().elements() ; elems.hasMoreElements() ;) {
            SimpleTimer simpleTimer = (SimpleTimer) elems.nextElement();
            simpleTimer.resetSummary();
        }

        // Reset timers
        for(Enumeration elems = getTimers().elements() ; elems.hasMoreElements() ;) {
            Timer timer = (Timer) elems.nextElement();
            timer.resetSummary();
        }
    }

    /**
     * Get data in raw format (<code><i>attr</i>=<i>value</i>*</code>)
     */
    public synchronized String toRaw()
    {
        // Output order is counters, then simple timers, then timers, one line per item. Within
        // each group the order is Hashtable enumeration order, not insertion or name order. Every
        // stored value must be a StatItem or the cast fails.
        StringBuffer sbuf = new StringBuffer();
        Enumeration keys = counters.keys();

        while(keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            StatItem o = (StatItem) counters.get(key);
            o.toRaw(sbuf);
            sbuf.append("\n");
        }

        keys = simpleTimers.keys();
        while(keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            StatItem o = (StatItem) simpleTimers.get(key);
            o.toRaw(sbuf);
            sbuf.append("\n");
        }

        keys = timers.keys(); 
        while(keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            StatItem o = (StatItem) timers.get(key);
            o.toRaw(sbuf);
            sbuf.append("\n");
        }

        return sbuf.toString();
    }
    
    /**
     * Get the statistics as a Sylk spreadsheet with simple timers and timers.
     *
     * @return content as spreadsheet
     */
    public synchronized String toSylk()
    {
        // Counters are left out; only simple timers and timers get rows, under the six header
        // columns set below.
        SylkSpreadsheet sp = new SylkSpreadsheet();
        String key;
        StatItem o;
        int counter = 0;

        sp.setValue("Name");
        sp.setValue("Number of calls");
        sp.setValue("Average time");
        sp.setValue("Minimum time");
        sp.setValue("Maximum time");
        sp.setValue("Total time");

        // Add spreadsheet columns
        sp.cursorNewLine();

        for (Enumeration keys = simpleTimers.keys(); keys.hasMoreElements(); ) {
            key = (String) keys.nextElement();
            o = (StatItem) simpleTimers.get(key);
            o.toSylk(sp);
            sp.cursorNewLine();
            counter++;
        }

        for (Enumeration keys = timers.keys(); keys.hasMoreElements(); ) {
            key = (String) keys.nextElement();
            o = (StatItem) timers.get(key);
            o.toSylk(sp);
            sp.cursorNewLine();
            counter++;
        }

        sp.setAutoColumnWidths(100);
        // The cell at (1, 1) is set before the justification changes. The five cells set after
        // line 320 get the changed justification.
        CellFormat format = new CellFormat();

        format.setAutosize(true);
        format.setFontType(1);
        format.setJustification(2);
        sp.setCellFormat(1, 1, format);

        format.setJustification(4);

        sp.setCellFormat(2, 1, format);
        sp.setCellFormat(3, 1, format);
        sp.setCellFormat(4, 1, format);
        sp.setCellFormat(5, 1, format);
        sp.setCellFormat(6, 1, format);

        return new String(sp.getSpreadsheet());
    }

    
    /**
     * Get the statistics as readable text
     *
     * @return content as text
     */
    public synchronized String toText()
    {
        // The order here is counters, timers, simple timers, which differs from toRaw. Each item
        // is labelled with its table key and followed by a blank line.
        StringBuffer sbuf = new StringBuffer();
        Enumeration keys = counters.keys();

        // Add counters
        while(keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            StatItem o = (StatItem) counters.get(key);
            o.toText(sbuf, key);
            sbuf.append("\n\n");
        }

        // Add timers
        keys = timers.keys(); 
        while(keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            StatItem o = (StatItem) timers.get(key);
            o.toText(sbuf, key);
            sbuf.append("\n\n");
        }

        // Add simple timers
        keys = simpleTimers.keys();
        while(keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            StatItem o = (StatItem) simpleTimers.get(key);
            o.toText(sbuf, key);
            sbuf.append("\n\n");
        }

        return sbuf.toString();
    }

    /**
     * Get total number of functions being counted and timed
     *
     * @return total number of counters and timers
     */
    public long getTotalCount()
    {
        // Not synchronized; the three sizes are read one after another, so concurrent additions
        // can make the total a mix of two moments.
        long count = counters.size(); 

        count += simpleTimers.size(); 
        count += timers.size(); 
        return count;
    }

    /**
     * Disable statistics
     */
    public void setStatisticsDisabled(boolean disable)
    {
        isDisabled = disable;
    }

    /**
     * Determine if statistics has been disabled
     * @return true if statistics gathering has been disabled
     */
    public boolean isStatisticsDisabled()
    {
        return isDisabled;
    }

    /**
     * Set, update or reset configuration
     * @param config new configuration
     */
    public void configUpdated(Properties config) {
        this.config = config;
    }
}
