/*
 * Runs System.gc on a fixed interval from a single daemon thread started when the class loads.
 * When a Statistics object is set, it records how long each collection takes.
 */
package dk.melnovex.security.utils;

import dk.melnovex.statistics.Statistics;

public class GCHelper
{
	private static boolean isInitialized = false;
	private static long gcWaitTime = 30 * 1000l; // 30 seconds as default

	static
	{
		initialize();
	}
	
	public static void setGarbageCollectWaitTime(long msecs)
	{
		gcWaitTime = msecs;
	}

	static Statistics statistics;

	public static void setStatistics(Statistics statistics)
	{
		GCHelper.statistics = statistics;
	}

	public static synchronized void initialize()
	{
		if (isInitialized)
			return;

		// The property is in seconds, so "10" gives 10000 ms, while a value that is not a number
		// keeps the 30 second default.
		String waitSeconds = System.getProperty("garbagecollect.waitseconds", "30");
		try { gcWaitTime = Long.parseLong(waitSeconds) * 1000l; } catch (NumberFormatException e) {};

		GCThread gcThread = new GCThread();

		Thread thread = new Thread(net.jalrevan.security.framework.concurrent.ThreadGroup.getInstance(), gcThread);
		thread.setName("Periodic garbage collector helper");
		thread.setDaemon(true);
		thread.start();

		isInitialized = true;
	}

	static class GCThread implements Runnable
	{
		public void run()
		{
			long time;

			while (true)
			{
				time = System.currentTimeMillis();
				// Polls every 5 seconds, so a new wait time set by setGarbageCollectWaitTime is
				// seen within about 5 seconds. A wait of 0 or less holds off collection until a
				// positive value is set.
				while (gcWaitTime <= 0 || ((time + gcWaitTime) > System.currentTimeMillis()))
				{
					try { Thread.sleep(5000); } catch (InterruptedException e) { }
				}

				long start = System.currentTimeMillis();
				System.gc();
				if (GCHelper.statistics != null)
					GCHelper.statistics.getTimer("Garbage Collect").add(System.currentTimeMillis() - start);
			}
		}
	}
}
