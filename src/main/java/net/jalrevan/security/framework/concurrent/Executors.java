package net.jalrevan.security.framework.concurrent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import net.jalrevan.security.framework.configuration.BooleanConfigurationParameter;
import net.jalrevan.security.framework.configuration.ConfigurationParameterBuilder;
import net.jalrevan.security.framework.configuration.Duration;
import net.jalrevan.security.framework.configuration.IntegerConfigurationParameter;
import net.jalrevan.security.framework.configuration.TimeUnitConfigurationParameter;
import net.jalrevan.security.framework.logging.Logger;
import net.jalrevan.security.framework.logging.LoggerNames;

/**
 * Static factories for the framework's pools. Each pool reads its settings from keys built as
 * "threadpool." + poolName + suffix, e.g. pool "orders" with MAX_POOL_SIZE reads
 * "threadpool.orders.pool.max.size".
 */
public class Executors
{
	private static final Logger logger = new Logger(LoggerNames.Concurrent);
 
	/**
	 * Start of statistic names written by ScheduledThreadPoolExecutor, e.g. "Threadpool
	 * scheduledtasks: Queue length".
	 */
	final static String TIMER_PREFIX = "Threadpool ";
   
	final static String CONFIGURATION_PREFIX =  "threadpool." ;
	/**
	 * Each suffix starts with a dot because the pool name sits between CONFIGURATION_PREFIX and
	 * the suffix.
	 */
	final static String CORE_POOL_SIZE       =  ".pool.core.size"; // name the core pool size
	final static String MAX_POOL_SIZE        =  ".pool.max.size"; // name the max pool size
	final static String KEEPALIVE_TIME       =  ".pool.keepalive";  // injected property name for the keep-alive time of the pool
	final static String MAX_QUEUE_LENGTH     =  ".queue.max";  // injected property name for max length of the work queue
	final static String ALLOW_CORE_THREAD_TIME_OUT = ".pool.core.allow-timeout"; // name the core thread timeout flag
	final static String STATISTICS_GRANULARITY          = ".statistics.granularity";  // shared, at which level do we export statistics

	/**
	 * Shared pools keyed by the caller's identifier. Both maps are only written inside the
	 * synchronized getters below.
	 */
	private static ConcurrentHashMap<String, ExecutorService>  shortTaskPools          = new ConcurrentHashMap<String, ExecutorService>();
	private static ConcurrentHashMap<String, ScheduledExecutorService> sharedScheduledTaskPools = new ConcurrentHashMap<String, ScheduledExecutorService>();


	/**
	 * A utility class has no public or protected constructors.
	 */
	private Executors(){}

	/**
	 * Creates a thread pool that hands tasks directly to a thread, creating new threads as needed up to the maximum pool size and reusing previously constructed threads when they are available. Threads that have been idle longer than the keep-alive time are terminated. When no thread can take a task, it is run in the calling thread.
	 *
	 * Parameters:
	 * 	threadpool.{poolName}.pool.max.size - The upper limit for the thread pool. Default is 10 threads.
	 * 	threadpool.{poolName}.pool.keepalive - The time idle threads are kept alive. Default is 2 minutes.
	 * 	threadpool.{poolName}.statistics.granularity - How often we measure the thread usage and task queue length. Default is every 100 tasks.
	 *
	 * @return an instance of an ExecutorService
	 * @param poolName - the symbolic name of the pool to uniquely identify this pool
	 */
	public static ExecutorService newDirectHandoverThreadPool(String poolName)
	{
		// With these defaults up to 10 tasks run at once, and an eleventh concurrent task runs in
		// the calling thread.
		return newDirectHandoverThreadPool(poolName,
				10, // max pool size
				new Duration(2, TimeUnit.MINUTES), // keep alive time
				100);  //statistics interval in number of tasks
	}

	/**
	 * Creates a thread pool that hands tasks directly to a thread, creating new threads as needed up to the maximum pool size and reusing previously constructed threads when they are available. Threads that have been idle longer than the keep-alive time are terminated. When no thread can take a task, it is run in the calling thread.
	 *
	 * @return an instance of an ExecutorService
	 * @param poolName - the symbolic name of the pool to uniquely identify this pool
	 * @param maximumPoolSize - the upper limit of the thread pool
	 * @param keepAliveTime - the keep alive time
	 * @param statisticsGranularity - at which level do you want runtime statistics (i.e. "every X number of tasks executed measure thread pool statistics")
	 */
	public static ExecutorService newDirectHandoverThreadPool(
			String poolName,
			final int maximumPoolSize,
			final Duration keepAliveTime,
			final int statisticsGranularity)

	{

		// 1. Configuration parameters
		IntegerConfigurationParameter             maxPoolSizeCP = ConfigurationParameterBuilder.getIntegerConfigurationParameter(CONFIGURATION_PREFIX + poolName + MAX_POOL_SIZE, maximumPoolSize);
		TimeUnitConfigurationParameter          keepAliveCP = ConfigurationParameterBuilder.getTimeUnitConfigurationParameter(CONFIGURATION_PREFIX + poolName + KEEPALIVE_TIME, TimeUnit.SECONDS, keepAliveTime);
		IntegerConfigurationParameter statisticsGranularityCP = ConfigurationParameterBuilder.getIntegerConfigurationParameter(CONFIGURATION_PREFIX + poolName + STATISTICS_GRANULARITY, statisticsGranularity);

		// 2. Pool setup
		SynchronousQueue<Runnable> queue = new SynchronousQueue<Runnable>();
		// A SynchronousQueue stores nothing, so a task is accepted only when a thread can take it
		// at once. With all maximumPoolSize threads busy, the task is rejected and this handler
		// runs it in the submitting thread.
		CallerRunsPolicy handler = new CallerRunsPolicy();

		// 3. Create executor
		ThreadPoolExecutor result = new ThreadPoolExecutor(
				0,
				maxPoolSizeCP.get(),
				keepAliveCP.get(),
				queue,
				statisticsGranularityCP.get(),
				handler,
				poolName,
				ThreadPoolStyle.DirectHandover);

		// Hands over the parameter objects, not the values read above.
		result.setDirectHandoverConfigurationParameters(maxPoolSizeCP, keepAliveCP, statisticsGranularityCP);
		return result;
	}

	/**
	 * Creates a thread pool with a core and a maximum number of threads operating off a shared bounded queue. If additional tasks are submitted when all threads are active, they will wait in the queue until a thread is available. If the queue is full and no further thread can be created, the task is run in the calling thread.
	 *
	 * This will by default have 2 core threads, at most 5 threads, a keep-alive time of 2 minutes and a queue of 1000
	 *
	 * Parameters:
	 * 	threadpool.{poolName}.pool.core.size - The lower limit for the thread pool, these threads will always live
	 * 	threadpool.{poolName}.pool.max.size - The upper limit for the thread pool
	 * 	threadpool.{poolName}.pool.keepalive - The time between threads in the range of core pool size and max pool size can be idle before they are terminated
	 * 	threadpool.{poolName}.queue.max - The maximum size of the queue before tasks are rejected
	 * 	threadpool.{poolName}.pool.core.allow-timeout - If queued pool idle core threads should be terminated
	 * 	threadpool.{poolName}.statistics.granularity - How often we measure the thread usage and task queue length
	 *
	 * @return an instance of an ExecutorService suitable for executing multiple similiar type tasks
	 * @param poolName - the symbolic name of the pool to uniquely identify this pool
	 */
	public static ExecutorService newQueuedThreadPool(String poolName)
	{
		// 1. Configuration parameters
		IntegerConfigurationParameter             corePoolSizeCP = ConfigurationParameterBuilder.getIntegerConfigurationParameter(CONFIGURATION_PREFIX + poolName + CORE_POOL_SIZE, 2);
		IntegerConfigurationParameter             maxPoolSizeCP = ConfigurationParameterBuilder.getIntegerConfigurationParameter(CONFIGURATION_PREFIX + poolName + MAX_POOL_SIZE, 5);
		TimeUnitConfigurationParameter          keepAliveCP = ConfigurationParameterBuilder.getTimeUnitConfigurationParameter(CONFIGURATION_PREFIX + poolName + KEEPALIVE_TIME, TimeUnit.SECONDS, new Duration ( 2 , TimeUnit.MINUTES) );
		// ArrayBlockingQueue needs a capacity of at least 1, so a configured value of 0 or less
		// throws IllegalArgumentException when the queue is built. The length is read only here
		// and is not passed on below, so changing it later does not resize the queue.
		IntegerConfigurationParameter             maxQueueLengthCP = ConfigurationParameterBuilder.getIntegerConfigurationParameter(CONFIGURATION_PREFIX + poolName + MAX_QUEUE_LENGTH, 1000);
		IntegerConfigurationParameter statisticsGranularityCP = ConfigurationParameterBuilder.getIntegerConfigurationParameter(CONFIGURATION_PREFIX + poolName + STATISTICS_GRANULARITY, 100);
		// Only handed to the executor after construction. The default false keeps idle core
		// threads alive.
		BooleanConfigurationParameter allowCoreThreadTimeoutCP    = ConfigurationParameterBuilder.getBooleanConfigurationParameter(CONFIGURATION_PREFIX + poolName + ALLOW_CORE_THREAD_TIME_OUT, false);

		// 2. Pool setup
		ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(maxQueueLengthCP.get());
		// Threads beyond the core start only once the queue is full. With the defaults, 2 running
		// tasks, 1000 queued tasks and 3 extra threads hold 1005 tasks, and the 1006th runs in the
		// calling thread.
		CallerRunsPolicy handler = new CallerRunsPolicy();

		// 3. Create executor
		ThreadPoolExecutor result = new ThreadPoolExecutor(
				corePoolSizeCP.get(),
				maxPoolSizeCP.get(),
				keepAliveCP.get(),
				queue,
				statisticsGranularityCP.get(),
				handler,
				poolName,
				ThreadPoolStyle.Queued);

		result.setQueuedConfigurationParameters ( corePoolSizeCP, maxPoolSizeCP, keepAliveCP, statisticsGranularityCP, allowCoreThreadTimeoutCP  )
		;
		return result;
	}

	/**
	 * Creates a thread pool with a fixed number of threads operating off a shared unbounded queue. At any point, at most nThreads threads will be active processing tasks. If additional tasks are submitted when all threads are active, they will wait in the queue until a thread is available. If any thread terminates due to a failure during execution prior to shutdown, a new one will take its place if needed to execute subsequent tasks. The threads in the pool will exist until it is explicitly shutdown.
	 *
	 * This will have 1 thread and no timeout, i.e. will wait forever for the job to complete
	 *
	 * Parameters:
	 * 	threadpool.{poolName}.pool.max.size - The upper limit for the thread pool
	 * 	threadpool.{poolName}.statistics.granularity - How often we measure the thread usage and task queue length
	 *
	 * @return an instance of an ExecutorService suitable for executing mostly long running single type tasks
	 * @param poolName - the symbolic name of the pool to uniquely identify this pool
	 */
	public static ExecutorService newFixedThreadPool(String poolName)
	{

		// 1. Configuration parameters
		IntegerConfigurationParameter             maxPoolSizeCP = ConfigurationParameterBuilder.getIntegerConfigurationParameter(CONFIGURATION_PREFIX + poolName + MAX_POOL_SIZE, 1);
		// The max size serves as both core and max. With the default of 1 thread, tasks run one at
		// a time in submission order.
		IntegerConfigurationParameter statisticsGranularityCP = ConfigurationParameterBuilder.getIntegerConfigurationParameter(CONFIGURATION_PREFIX + poolName + STATISTICS_GRANULARITY,10);

		// 2. Pool setup
		Duration keepAlive = new Duration(1, TimeUnit.MINUTES);// keepAlive will never be used, since the core and max is the same
		// The unbounded queue never fills, so no extra thread is created and the handler is only
		// reached for tasks rejected after shutdown.
		LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
		CallerRunsPolicy handler = new CallerRunsPolicy();

		// 3. Create executor
		ThreadPoolExecutor result = new ThreadPoolExecutor(
				maxPoolSizeCP.get(),
				maxPoolSizeCP.get(),
				keepAlive,
				queue,
				statisticsGranularityCP.get(),
				handler,
				poolName,
				ThreadPoolStyle.FixedSize);

		result.setFixedSizeConfigurationParameters ( maxPoolSizeCP, statisticsGranularityCP);

		return result;

	}
	/**
	 * Creates a thread pool that can schedule commands to run after a given delay, or to execute periodically. 
	 * 
	 * Parameters:
	 * 	threadpool.{poolName}.pool.core.size - The amount of threads to keep alive
	 * 	threadpool.{poolName}.statistics.granularity - How often we measure the thread usage and task queue length
	 * 
	 * @param poolName - The symbolic name of the pool to uniquely identify this pool
	 * @return an instance of a ScheduledExecutorService
	 */
	public static ScheduledExecutorService newScheduledThreadPool(String poolName)
	{

		// Configuration parameters
		IntegerConfigurationParameter corePoolSizeCP = ConfigurationParameterBuilder.getIntegerConfigurationParameter(CONFIGURATION_PREFIX + poolName + CORE_POOL_SIZE, 2);
		IntegerConfigurationParameter statisticsGranularityCP = ConfigurationParameterBuilder.getIntegerConfigurationParameter(CONFIGURATION_PREFIX + poolName + STATISTICS_GRANULARITY, 10);

		ScheduledThreadPoolExecutor result =new ScheduledThreadPoolExecutor(
				corePoolSizeCP.get(),
				statisticsGranularityCP.get(),
				poolName );

		// Must run before any task completes, because afterExecute reads statisticsGranularityCP,
		// which is unset until here.
		result.setConfigurationParameters(corePoolSizeCP, statisticsGranularityCP);

		return  result;

	}
	/**
	 * Get a shared thread pool for short running tasks
	 * 
	 * @param identifier - the name used to lookup this shared thread pool
	 * 
	 * @return an ExecutorService - thread pool implementation
	 */
	public static synchronized ExecutorService getShortTaskPool ( String identifier )
	{
		// Lookup and creation happen under the class lock, so each identifier gets exactly one
		// pool. A null identifier throws NullPointerException from the map.
		ExecutorService shortTaskPool = shortTaskPools.get(identifier);
		if ( shortTaskPool == null )
		{
			// Every identifier gets its own pool, but all are built under the name "shorttasks".
			// They therefore read the same threadpool.shorttasks.* keys and have one thread by
			// default.
			shortTaskPool = newFixedThreadPool("shorttasks");
			shortTaskPools.put(identifier, shortTaskPool);
			logger.info(LogMessageId.ThreadPoolCreated, "Created the shared Small task pool", identifier );
		}
		return shortTaskPool;
	}

	/**
	 * Get shared scheduled pool for scheduling tasks
	 * 
	 * @param identifier - the name used to lookup this shared scheduled pool
	 * 
	 * @return an instance of a ScheduledExecutorService
	 * 
	 */
	public static synchronized ScheduledExecutorService getScheduledTasksPool(String identifier)
	{
		ScheduledExecutorService sharedScheduledTaskPool = sharedScheduledTaskPools.get(identifier);
		if ( sharedScheduledTaskPool == null )
		{
			// Separate pool per identifier, all configured through the same
			// threadpool.scheduledtasks.* keys.
			sharedScheduledTaskPool = newScheduledThreadPool("scheduledtasks");
			sharedScheduledTaskPools.put(identifier, sharedScheduledTaskPool);
			logger.info(LogMessageId.ThreadPoolCreated, "Created the shared scheduled task pool", identifier );
		}
		return sharedScheduledTaskPool;
	}
}
