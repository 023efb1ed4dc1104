package net.jalrevan.security.framework.concurrent;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.jalrevan.security.framework.configuration.ConfigurationRegistry;
import net.jalrevan.security.framework.configuration.IntegerConfigurationParameter;
import net.jalrevan.security.framework.logging.Logger;
import net.jalrevan.security.framework.logging.LoggerNames;
import net.jalrevan.security.framework.statistics.StatisticsClient;

/**
 * This is just a specialised version of the java.util.concurrent.ScheduledThreadPoolExecutor.
 * The purpose of this class is to collect statistics and modify how it behaves in certain aspects.
 */
public class ScheduledThreadPoolExecutor extends java.util.concurrent.ScheduledThreadPoolExecutor implements ScheduledExecutorService
{
	private static final Logger logger = new Logger(LoggerNames.Concurrent);


	// Configuration parameters
	private final String         poolName;
	/**
	 * Set after construction and read from pool threads and the listener, hence volatile.
	 */
	private volatile IntegerConfigurationParameter corePoolSizeCP;
	private volatile IntegerConfigurationParameter statisticsGranularityCP;

	// based on the statistics granularity configuration parameter we count executions and measures.
	private final AtomicInteger ticksSinceLastOwnStatsisticsMeasurement = new AtomicInteger(0);

	/**
	 * Granularity is read from the object given to setConfigurationParameters, which must be
	 * called before any task finishes.
	 */
	public ScheduledThreadPoolExecutor(int poolSize, int statisticsGranularityCP, String poolName)
	{
		super(poolSize, new ThreadFactory(poolName));
		this.poolName = poolName;
	}

	void setConfigurationParameters(IntegerConfigurationParameter corePoolSizeCP, IntegerConfigurationParameter statisticsGranularityCP)
	{
		this.corePoolSizeCP = corePoolSizeCP;
		this.statisticsGranularityCP        = statisticsGranularityCP;

		// Only core size changes are listened for. Granularity is re-read on every completed task,
		// so new values apply without a listener.
		ConfigurationRegistry.getInstance().registerNotificationListener(new NotificationListener(), corePoolSizeCP);
	}

	/* Overrides of parent class methods */
	@Override
	protected void terminated()
	{
		logger.info(LogMessageId.ThreadPoolTerminated, "Executor now terminated", this.poolName);
		super.terminated();
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r)
	{
		super.beforeExecute(t, r);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t)
	{
		super.afterExecute(r, t);

		// From time to time, querying the thread pool.
		final int newTicks = this.ticksSinceLastOwnStatsisticsMeasurement.incrementAndGet();
		// Measures once every granularity completed tasks, e.g. with granularity 10 on the 10th,
		// 20th, ... completion.
		if ( newTicks >= this.statisticsGranularityCP.get() )
		{
			this.ticksSinceLastOwnStatsisticsMeasurement.set ( 0 );// start counting towards the next statistics update

			int currentMax = this.getMaximumPoolSize();
			int currentUsed = this.getActiveCount();
			// Integer division truncates: 2 active out of a maximum of 3 gives 66.
			int percentageUsed = (currentUsed * 100) / currentMax;

			// Allow core threads to time out only while the pool has more threads than its core size,
			// so the pool is pruned in the next execution phase.
			if ( this.getPoolSize() > this.getCorePoolSize() )
			{
				this.allowCoreThreadTimeOut ( true );
			}
			else
			{
				this.allowCoreThreadTimeOut ( false );
			}

			measure ( "ActiveCount", currentUsed );
			measure ( "% of max threads", percentageUsed );
			measure ( "Queue length", this.getQueue().size() );

			logger.debug("Statistics measured", this.poolName );
		}
	}


	/*
	 * Adding more specified logging to the scheduling methods
	 * 		(non-Javadoc)
	 * @see net.jalrevan.security.framework.concurrent.ScheduledExecutorService#schedule(net.jalrevan.security.framework.concurrent.ScheduledTask, long, java.util.concurrent.TimeUnit)
	 */
 
	@Override
	public ScheduledFuture<?> schedule(ScheduledTask task, long delay, TimeUnit unit)
	{
		// Overloads the JDK's schedule(Runnable, ...) for ScheduledTask. Calls typed as Runnable
		// go straight to the JDK method without this log.
		logger.info(LogMessageId.TaskScheduled, "Task scheduled with delay", task, delay, unit);
		return super.schedule ( task , delay , unit )
		;
	}



	/*
	 * Adding more specified logging to the scheduling methods
	 */
 
	@Override
	public ScheduledFuture<?> scheduleAtFixedRate(ScheduledTask task, long initialDelay, long period, TimeUnit unit)
	{
		logger.info(LogMessageId.TaskScheduled, "Task scheduled with fixed rate", initialDelay, task, period, unit);
		return super.scheduleAtFixedRate ( task , initialDelay , period , unit )
		;
	}


	/*
	 * Adding more specified logging to the scheduling methods
	 */
 
	@Override
	public ScheduledFuture<?> scheduleWithFixedDelays(ScheduledTask task, long initialDelay, long period, TimeUnit unit)
	{
		logger.info(LogMessageId.TaskScheduled, "Task scheduled with fixed delay", initialDelay,task, period, unit);
		// The interface method ends in "s", so this does not override the JDK's
		// scheduleWithFixedDelay. It logs and then delegates to it.
		return  super.scheduleWithFixedDelay ( task , initialDelay , period , unit )
		;
	}


	// Private methods and classes
	private void measure(String name, long value)
	{
		// E.g. pool "scheduledtasks" and name "Queue length" give "Threadpool scheduledtasks:
		// Queue length".
		StatisticsClient.measure(  Executors.TIMER_PREFIX + this.poolName  + ": "  + name, value);
	}

	private class NotificationListener implements Runnable
	{
		public void run()
		{
			// assume that the thread pool is based on keeping a lot of threads alive
			final int newSize = ScheduledThreadPoolExecutor.this.corePoolSizeCP.get();
			// Core and maximum get the same configured value, so the pool size follows that single
			// setting; the maximum is raised first, since the core may not pass it.
			ScheduledThreadPoolExecutor.this.setMaximumPoolSize ( Math.max ( newSize, ScheduledThreadPoolExecutor.this.getCorePoolSize() ) );
			ScheduledThreadPoolExecutor.this.setCorePoolSize ( newSize );
			ScheduledThreadPoolExecutor.this.setMaximumPoolSize ( newSize );

			logger.info(LogMessageId.ThreadPoolConfigUpdated, "Threadpool configuration has been updated", ScheduledThreadPoolExecutor.this.poolName, newSize);
		}
	}
}
