/*
 * Operations shared by statistic items: clearing details and rendering as raw text, Sylk or named
 * text.
 */
package dk.melnovex.statistics;

import dk.melnovex.util.spreadsheet.SylkSpreadsheet;

public interface StatItem 
{
	public void resetDetails();
	public void toRaw(StringBuffer sbuf);
	public void toSylk(SylkSpreadsheet sp);
	public void toText(StringBuffer sbuf, String name);
}
