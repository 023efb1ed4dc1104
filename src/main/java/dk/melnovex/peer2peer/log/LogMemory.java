package dk.melnovex.peer2peer.log;

import java.util.Vector;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Keeps the most recent logging events in memory.
 */
public class LogMemory {
	public final static int DEFAULT_MAX_ITEMS = 1000;

	private static int maxItems = DEFAULT_MAX_ITEMS;
	private static Vector items = new Vector();


	/**
	 *  Adds an event, dropping the oldest one when the memory is full
	 *
	 * @param  event  The event to add
	 */
	public static synchronized void addEvent(LoggingEvent event) {
		// Removes the oldest elements until there is room, so with the default of 1000 the 1001st
		// event pushes out the first.
		while(items.size() >= maxItems)
			items.removeElementAt(0);
		items.addElement(event);
	}


	/**
	 *  Removes all events
	 */
	public static synchronized void clearEvents() {
		items.removeAllElements();
	}


	/**
	 *  Gets the entries attribute of the LogMemory class
	 *
	 * @return  The entries value
	 */
	public static synchronized LoggingEvent[] getEntries() {
		// Need to make a copy because the items could change
		LoggingEvent[] entries = new LoggingEvent[items.size()];

		items.copyInto(entries);
		return entries;
	}


	/**
	 *  Sets the maxItems attribute of the LogMemory class
	 *
	 * @param  maxItems  The new maxItems value
	 */
	public static void setMaxItems(int maxItems) {
		// Not synchronized; the new limit applies from the next addEvent.
		LogMemory.maxItems = maxItems;
	}
}
