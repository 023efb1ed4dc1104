/*
 * Builds a summary snapshot from a live Statistics, storing each timer, simple timer and counter
 * summary under its function, then renders the timer and simple timer summaries as a Sylk
 * spreadsheet. toSylk expects String keys, StatIntervalValue timer values and StatValue simple
 * timer values; counters are kept but not rendered.
 */
package dk.melnovex.statistics;

import dk.melnovex.security.utils.RFC822Date;
import dk.melnovex.statistics.collector.StatIntervalValue;
import dk.melnovex.statistics.collector.StatValue;
import dk.melnovex.util.spreadsheet.CellFormat;
import dk.melnovex.util.spreadsheet.SylkSpreadsheet;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This subclass of <code>StatisticsData</code> summarizes
 * and keeps the statistics data exported.
 * <p>
 */
public class StatisticsSummaryData extends StatisticsData
{
  private static final long       serialVersionUID = 3690555859567212286L;

  public StatisticsSummaryData()
  {
  }

  public StatisticsSummaryData(Statistics stats)
  {
    super(stats.getServer());
    setStatistics(stats);
  }

  /**
   * Unlike the detail snapshot, this takes no lock itself and keeps every item, including ones
   * with nothing recorded; when reached through Statistics.toSummaryData, that method already
   * holds the lock on stats.
   */
  void setStatistics(Statistics stats)
  {
    // Set timers
    for(Enumeration elems = stats.getTimers().elements() ; elems.hasMoreElements() ;) {
      Timer timer = (Timer) elems.nextElement();

      getTimers().put(timer.getFunction(), timer.getSummary());
    }

    // Set simple timers
    for(Enumeration elems = stats.getSimpleTimers().elements() ; elems.hasMoreElements() ;) {
       SimpleTimer simpleTimer = (SimpleTimer) elems.nextElement();

       getSimpleTimers().put(simpleTimer.getFunction(), simpleTimer.getSummary());
    }

    // Set counters 
    for(Enumeration elems = stats.getCounters().elements() ; elems.hasMoreElements() ;) {
        Counter counter = (Counter) elems.nextElement();

        getCounters().put(counter.getFunction(), counter.getSummary());
    }
  }

  /**
   * Starts with three empty tables, the same state the lazy getters would produce on first use.
   */
  public StatisticsSummaryData(String server)
  {
    super(server);

    // Initialize hashtables
    setTimers(new Hashtable());
    setSimpleTimers(new Hashtable());
    setCounters(new Hashtable());
  }

  public byte[] toSylk()
  {
    SylkSpreadsheet sp = new SylkSpreadsheet();

    // Row one holds only a title with the server name and RFC822Date.now(); this text passes
    // through AbstractStatItem.convertSylkString, as do the function names in the rows below.
    sp.setValue(AbstractStatItem.convertSylkString("Server: " + getServer() + " Date: " + RFC822Date.now()));

    // Add spreadsheet columns
    sp.cursorNewLine();

    sp.setValue("Name");
    sp.setValue("Number of calls");
    sp.setValue("Average time");
    sp.setValue("Minimum time");
    sp.setValue("Maximum time");
    sp.setValue("Total time");
    sp.setValue("Lower 95%");
    sp.setValue("Upper 95%");
    sp.setValue("Start time");
    sp.setValue("End time");
    sp.cursorNewLine();

    int counter = 0;

    // Timer rows come first, then simple timer rows, each in Hashtable order, which is
    // unspecified. Timer rows fill all ten columns, with start and end times turned into Date
    // values, while simple timer rows fill only the first eight.
    for (Enumeration keys = getTimers().keys(); keys.hasMoreElements(); counter++) {
        String function = (String) keys.nextElement();
        StatIntervalValue siv = (StatIntervalValue) getTimers().get(function);

        sp.setValue(AbstractStatItem.convertSylkString(function));
        sp.setValue(siv.getCount());
        sp.setValue(siv.getMeanValue());
        sp.setValue(siv.getMinValue());
        sp.setValue(siv.getMaxValue());
        sp.setValue(siv.getTotalValue());
        sp.setValue(siv.getLower95());
        sp.setValue(siv.getUpper95());
        sp.setValue(new Date(siv.getStartTime()));
        sp.setValue(new Date(siv.getEndTime()));
        sp.cursorNewLine();
    }

    for (Enumeration keys = getSimpleTimers().keys(); keys.hasMoreElements(); counter++) {
        String function = (String) keys.nextElement();
        StatValue sv = (StatValue) getSimpleTimers().get(function);

        sp.setValue(AbstractStatItem.convertSylkString(function));
        sp.setValue(sv.getCount());
        sp.setValue(sv.getMeanValue());
        sp.setValue(sv.getMinValue());
        sp.setValue(sv.getMaxValue());
        sp.setValue(sv.getTotalValue());
        sp.setValue(sv.getLower95());
        sp.setValue(sv.getUpper95());
        sp.cursorNewLine();
    }

    sp.setAutoColumnWidths(100);
    CellFormat format = new CellFormat();

    // The one format object is applied at (1,1) and then, after its justification changes, at
    // (2,1) through (6,1).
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

    return sp.getSpreadsheet();
  }
}//StatisticsSummaryData
