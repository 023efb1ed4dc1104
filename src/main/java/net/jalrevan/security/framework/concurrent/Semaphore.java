/*
 * Wraps the standard semaphore so its permit total follows an integer configuration parameter
 * keyed by the prefix and id, with the constructor argument as default. The constructor registers
 * a listener on that parameter and then applies its current value. Every later change runs the
 * listener, which hands the new total to setNumberOfPermits to release or remove only the
 * difference. Each acquire and release override logs and records the current waiting-queue length
 * under a per-id statistics name before delegating.
 */
package net.jalrevan.security.framework.concurrent;

import net.jalrevan.security.framework.configuration.ConfigurationParameterBuilder;
import net.jalrevan.security.framework.configuration.ConfigurationRegistry;
import net.jalrevan.security.framework.configuration.IntegerConfigurationParameter;
import net.jalrevan.security.framework.logging.Logger;
import net.jalrevan.security.framework.logging.LoggerNames;
import net.jalrevan.security.framework.statistics.StatisticsClient;

/**
 * The java.util.concurrent.Semaphore maintains a set of permits, number of 
 * permits is defined when you create the Semaphore object. This implementation 
 * allows a permit to be changed through configuration. 
 */
public class Semaphore extends java.util.concurrent.Semaphore
{
	private static final long serialVersionUID = 4826915397125965789L;
	private static final String PREFIX = "semaphore.";
	
	private static final Logger logger = new Logger(LoggerNames.Concurrent);
	
	private IntegerConfigurationParameter config;
	private final String id;
	private final String statsName;

	public Semaphore(String id, int defaultValue)
	{
		// Constructor of java.util.concurrent.Semaphore
		super (defaultValue);
		this.id = id;
		// Mirrors the count passed to super, so the following setNumberOfPermits applies only the
		// difference; a default of 4 configured as 6 releases 2.
		this.permits = defaultValue;

		// Set stats name for fast access when performing waits
		this.statsName = PREFIX+this.id+".queueLength";
		
		// Notify listener
		this.config = ConfigurationParameterBuilder.getIntegerConfigurationParameter(PREFIX+this.id, defaultValue);
		ConfigurationRegistry.getInstance().registerNotificationListener(new NotificationListener(), this.config);
		
		// Apply the configured number of permits
		setNumberOfPermits(this.config.get());
	}
	
	public void release()
	{
		logger.debug("Releasing permit. Current number waiting and available: ", getQueueLength(), availablePermits());
		// Measures the threads queued before this call, as each override does.
		StatisticsClient.measure(statsName, getQueueLength());
		super.release();
	}

	public void acquireUninterruptibly()
	{
		logger.debug("Acquiring permit ninterruptibly. Current number waiting and available: ", getQueueLength(), availablePermits());
		StatisticsClient.measure(statsName, getQueueLength());
		super.acquireUninterruptibly();
	}

	public void acquire() throws InterruptedException
	{
		logger.debug("Acquiring permit. Current number waiting and available: ", getQueueLength(), availablePermits());
		StatisticsClient.measure(statsName, getQueueLength());
		super.acquire();
	}

	public void acquire(int permits) throws InterruptedException
	{
		logger.debug("Acquiring permit. Current number waiting, available, acquiring: ", getQueueLength(), availablePermits(), permits);
		StatisticsClient.measure(statsName, getQueueLength());
		super.acquire(permits);
	}

	public void release(int permits)
	{
		logger.debug("Releasing permit. Current number waiting and available, releasing: ", getQueueLength(), availablePermits(), permits);
		StatisticsClient.measure(statsName, getQueueLength());
		super.release(permits);
	}

	private class NotificationListener implements Runnable
	{
		@Override
		public void run()
		{
			int numberOfPermits = Semaphore.this.config.get();
			Semaphore.this.setNumberOfPermits(numberOfPermits);
		}
	}

	/**
	 * Permit total last applied, not the available count that acquire and release move.
	 */
	private volatile int permits;
	
	private void setNumberOfPermits(int numberOfPermits)
	{
		if (numberOfPermits > permits)
		{
			// Goes through the overriding release(int), so a raise is logged and measured; going
			// from 5 to 8 releases 3.
			release(numberOfPermits - permits);
		}
		else
		{
			// Lowering from 5 to 2 removes 3 without blocking, and available may go negative while
			// holders keep their permits. Equal totals pass 0 and change nothing.
			reducePermits(permits - numberOfPermits);
		}
		permits = numberOfPermits;
		
		logger.debug("NumberOfPermits was set to: ", numberOfPermits);
	}
}
