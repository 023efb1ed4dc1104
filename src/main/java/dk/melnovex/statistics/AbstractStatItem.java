/*
 * Base for statistic items that holds the owning Statistics, a function label and the last-change
 * time, and supplies placeholder renderings that print the concrete class until a subclass
 * overrides them. Subclasses update lastChanged under their own lock.
 */
package dk.melnovex.statistics;

import dk.melnovex.util.spreadsheet.SylkSpreadsheet;

public abstract class AbstractStatItem implements StatItem {
	protected Statistics self;
	protected String function = null;
	/**
	 * Volatile so getLastChanged, which takes no lock, sees the latest write from any thread.
	 */
	protected volatile long lastChanged = 0;

	public AbstractStatItem(Statistics self, String function) {
		lastChanged = System.currentTimeMillis();
		this.self = self;
		this.function = function;
	}

	/**
	 * Writes every ';' twice, so "a;b" becomes "a;;b", for use as a Sylk cell value.
	 */
	public static String convertSylkString(String str) {
		StringBuffer sbuf = new StringBuffer();
		int len = str.length();
		for (int i = 0; i < len; ++i) {
			char ch = str.charAt(i);
			if (ch == ';')
				sbuf.append(';');
			sbuf.append(ch);
		}
		return sbuf.toString();
	}

	public long getLastChanged() {
		return lastChanged;
	}

	public String getFunction() {
		return function;
	}

	public String getServer() {
		return self.getServer();
	}

	public abstract void resetDetails();

	public String toRaw() {
		StringBuffer sb = new StringBuffer();
		toRaw(sb);
		return sb.toString();
	}

	public void toRaw(StringBuffer sbuf) {
		sbuf.append(getFunction());
		sbuf.append("\nNot implemented for " + getClass());
	}

	public void toSylk(SylkSpreadsheet sp) {
		sp.setValue(convertSylkString(getFunction()));
		sp.setValue(convertSylkString("Not implemented for " + getClass()));
	}
	
	public void toText(StringBuffer sbuf) {
		sbuf.append(getFunction());
		sbuf.append("\nNot implemented for " + getClass());
	}
}
