/*
 * Extends the JDK thread pool so its sizes and keep-alive follow live configuration parameters and
 * it reports load statistics under its pool name. After construction, one of the three
 * set...ConfigurationParameters methods, picked to match the style, stores the parameters and
 * registers an inner listener with ConfigurationRegistry. That listener reapplies sizes whenever
 * those parameters change. Because afterExecute reads statisticsGranularityCP, one of those
 * methods has to run before the first task completes. Worker threads share an atomic tick counter
 * in afterExecute, and every granularity-th completed task triggers the style's measurement, which
 * sends figures to StatisticsClient.
 */
package net.jalrevan.security.framework.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.atomic.AtomicInteger;

import net.jalrevan.security.framework.configuration.BooleanConfigurationParameter;
import net.jalrevan.security.framework.configuration.ConfigurationRegistry;
import net.jalrevan.security.framework.configuration.Duration;
import net.jalrevan.security.framework.configuration.IntegerConfigurationParameter;
import net.jalrevan.security.framework.configuration.TimeUnitConfigurationParameter;
import net.jalrevan.security.framework.logging.Logger;
import net.jalrevan.security.framework.logging.LoggerNames;
import net.jalrevan.security.framework.statistics.StatisticsClient;

class ThreadPoolExecutor extends java.util.concurrent.ThreadPoolExecutor{
  
  private static final Logger logger = new Logger( LoggerNames.Concurrent );
  
  private final String poolName;
  private final ThreadPoolStyle style;
  
  /**
   * Counts tasks finished since the last measurement; each worker increments it in afterExecute,
   * and it is reset to 0 once it reaches the granularity.
   */
  private AtomicInteger ticksSinceLastOwnStatsisticsMeasurement = new AtomicInteger( 0 );

  /**
   * Rejection total seen at the previous measurement, so each report carries only the rejections
   * since then.
   */
  private AtomicInteger lastRejectionCount = new AtomicInteger( 0 );
  
  //Parameters
  private volatile IntegerConfigurationParameter corePoolSizeCP;
  /**
   * Volatile because a set method writes these on one thread while worker threads and listeners
   * read them; fields the chosen style does not use stay null.
   */
  private volatile IntegerConfigurationParameter maxPoolSizeCP;
  private volatile TimeUnitConfigurationParameter keepAliveCP;
  private volatile IntegerConfigurationParameter statisticsGranularityCP;
  private volatile BooleanConfigurationParameter allowCoreThreadTimeoutCP;
  
  
  
  /**
   * Sizes, keep-alive, queue and handler go straight to the JDK pool, and threads come from a
   * ThreadFactory built with the pool name; the configuration parameters are attached later by one
   * of the set methods.
   */
  public ThreadPoolExecutor( int coreSize, int maxSize, Duration keepAlive, BlockingQueue<Runnable> queue, int statisticsGranularityCP, RejectedExecutionHandler rejectionHandler ,String poolName, ThreadPoolStyle style ){
    super( coreSize, maxSize, keepAlive.getLength(), keepAlive.getUnit(), queue, new ThreadFactory(poolName), rejectionHandler);
    this.poolName = poolName;
    this.style = style;
    
    logger.info( LogMessageId.ThreadPoolCreated, "Executor created", poolName, style );
  }
  
  /**
   * Stores only max size and keep-alive, leaving core size and core time-out as the constructor
   * set them; the listener registered here reacts to changes of those two parameters only.
   */
  void setDirectHandoverConfigurationParameters( IntegerConfigurationParameter maxPoolSizeCP, TimeUnitConfigurationParameter keepAliveCP, IntegerConfigurationParameter statisticsGranularityCP ){
    this.corePoolSizeCP = null;
    this.maxPoolSizeCP = maxPoolSizeCP;
    this.keepAliveCP = keepAliveCP;
    this.statisticsGranularityCP = statisticsGranularityCP;
    this.allowCoreThreadTimeoutCP = null;
    
    ConfigurationRegistry.getInstance().registerNotificationListener( new DirectHandOverNotificationListener(), maxPoolSizeCP, keepAliveCP );
  }
  
  /**
   * Keeps only the max size parameter, whose value the listener copies to both core and max so the
   * pool stays at one size.
   */
  void setFixedSizeConfigurationParameters( IntegerConfigurationParameter maxPoolSizeCP, IntegerConfigurationParameter statisticsGranularityCP ){
    this.corePoolSizeCP = null;
    this.maxPoolSizeCP = maxPoolSizeCP;
    this.keepAliveCP = null;
    this.statisticsGranularityCP = statisticsGranularityCP;
    this.allowCoreThreadTimeoutCP = null;
    
    ConfigurationRegistry.getInstance().registerNotificationListener( new FixedSizeNotificationListener(), maxPoolSizeCP );
  }
  
  /**
   * The core time-out flag is applied at once, while sizes and keep-alive keep their current
   * values until the listener runs.
   */
  void setQueuedConfigurationParameters( IntegerConfigurationParameter corePoolSizeCP, IntegerConfigurationParameter maxPoolSizeCP, TimeUnitConfigurationParameter keepAliveCP, IntegerConfigurationParameter statisticsGranularityCP, BooleanConfigurationParameter allowCoreThreadTimeoutCP ){
    this.corePoolSizeCP = corePoolSizeCP;
    this.maxPoolSizeCP = maxPoolSizeCP;
    this.keepAliveCP = keepAliveCP;
    this.statisticsGranularityCP = statisticsGranularityCP;
    this.allowCoreThreadTimeoutCP = allowCoreThreadTimeoutCP;
    
    allowCoreThreadTimeOut( allowCoreThreadTimeoutCP.get() );
    ConfigurationRegistry.getInstance().registerNotificationListener( new QueuedNotificationListener(), corePoolSizeCP, maxPoolSizeCP, keepAliveCP, allowCoreThreadTimeoutCP );
  }
  
  /**
   * Runs once the pool has shut down and every task has finished; it logs before delegating.
   */
  @Override
  protected void terminated(){
    logger.info( LogMessageId.ThreadPoolTerminated, "Executor now terminated", poolName );
    super.terminated();
  }

  @Override
  protected void beforeExecute(Thread t, Runnable r)  { 
    super.beforeExecute(t, r);
  }

  @Override
  protected void afterExecute(Runnable r, Throwable t){ 
    super.afterExecute(r, t);
    
    int newTicks = ticksSinceLastOwnStatsisticsMeasurement.incrementAndGet();
    
    // With granularity 100, the 100th completed task measures and resets the counter to 0, so the
    // next measurement comes 100 tasks later; a granularity of 1 or less measures after every
    // task.
    if( newTicks >= statisticsGranularityCP.get() ){
      ticksSinceLastOwnStatsisticsMeasurement.set( 0 );
      
      switch( style ){
      case DirectHandover:
        measureDirectHandoverStatistics();
        break;
      case FixedSize:
        // The flag follows the pool size: true while the pool holds more threads than its core,
        // e.g. 6 threads over core 4 after the size was lowered, and false once it is back at or
        // below the core.
        if( getPoolSize() > getCorePoolSize() ){
          allowCoreThreadTimeOut( true );
        }else{
          allowCoreThreadTimeOut( false );
        }
        measureFixedSizeStatistics();
        break;
      case Queued:
        measureQueuedStatistics();
        break;
      }
      
      logger.debug( "Statistics measured", poolName );
    }
  }

  private void measureQueuedStatistics() {
    int currentQueue = getQueue().size();
    int remainingCapacity = getQueue().remainingCapacity();
    int currentMax = getMaximumPoolSize();
    int currentUsed = getActiveCount();
    
    // Integer division truncates, so 3 active of 8 max gives 300 / 8 = 37; the JDK rejects a
    // maximum below 1, so the divisor is positive.
    int percentageUsed = ( currentUsed * 100 ) / currentMax;
    
    // fully qualified: the simple name would resolve to the inherited java.util.concurrent.ThreadPoolExecutor.CallerRunsPolicy
    net.jalrevan.security.framework.concurrent.CallerRunsPolicy policy = (net.jalrevan.security.framework.concurrent.CallerRunsPolicy)getRejectedExecutionHandler();
    int rejectionCount = policy.getRejectionCount();
    // getAndSet stores the new total and returns the old one, so totals of 10 then 14 report 4 and
    // leave 14 stored.
    int rejectionCountSinceLast = rejectionCount - lastRejectionCount.getAndSet( rejectionCount );
    
    measure( "Active threads", currentUsed );
    measure( "Pool size", getPoolSize() );
    measure( "% of max threads", percentageUsed );
    measure( "Queue length", currentQueue );
    measure( "Remaining queue cpacity", remainingCapacity );
    measure( "Rejected tasks", rejectionCountSinceLast );
  }
  
  /**
   * This style reports no rejection or pool-size figures, only thread use and queue length.
   */
  private void measureFixedSizeStatistics() {
    int currentMax = getMaximumPoolSize();
    int currentUsed = getActiveCount();

    int percentageUsed = ( currentUsed * 100 ) / currentMax;
    
    measure( "Active threads", currentUsed );
    measure( "% of max threads", percentageUsed );
    measure( "Queue length", getQueue().size() );
  }

  private void measureDirectHandoverStatistics() {
    int currentMax = getMaximumPoolSize();
    int currentUsed = getActiveCount();

    int percentageUsed = ( currentUsed * 100 ) / currentMax;
    
    // Expects the handler passed to the constructor to be this package's CallerRunsPolicy; any
    // other handler makes this cast throw ClassCastException.
    net.jalrevan.security.framework.concurrent.CallerRunsPolicy policy = (net.jalrevan.security.framework.concurrent.CallerRunsPolicy)getRejectedExecutionHandler();
    int rejectionCount = policy.getRejectionCount();
    int rejectionCountSinceLast = rejectionCount - lastRejectionCount.getAndSet( rejectionCount );
    
    measure( "Active threads", currentUsed );
    measure( "Pool size", getPoolSize() );
    measure( "% of max threads", percentageUsed );
    measure( "Rejected tasks", rejectionCountSinceLast );
  }

  /**
   * Each figure is keyed as "Threadpool <poolName>: <name>", so several pools stay apart in the
   * statistics.
   */
  private void measure( String name, long value ){
    StatisticsClient.measure( "Threadpool " + poolName + ": " + name, value );
  }

  /**
   * Registered for the max size and keep-alive parameters; run reads both current values and
   * applies them, whichever one changed, and leaves the core size alone.
   */
  private class DirectHandOverNotificationListener implements Runnable{
    
    @Override
    public void run(){
      Duration keepAlive = ThreadPoolExecutor.this.keepAliveCP.get();
      int newMax = ThreadPoolExecutor.this.maxPoolSizeCP.get();
      setKeepAliveTime( keepAlive.getLength(), keepAlive.getUnit() );
      setMaximumPoolSize( newMax );
      
      ThreadPoolExecutor.logger.info( LogMessageId.ThreadPoolConfigUpdated, "Threadpool configuration has been updated", ThreadPoolExecutor.this.poolName, keepAlive, newMax );
    }
    
  }
  
  private class FixedSizeNotificationListener implements Runnable{
    
    @Override
    public void run(){
      // Example: with core and max at 4, a new size of 8 gives max 8, core 8, max 8, while a new
      // size of 2 keeps max 4, then sets core 2 and max 2.
      int newPoolSize = ThreadPoolExecutor.this.maxPoolSizeCP.get();
      // Core and maximum get the same value so the pool size stays fixed; the maximum is raised
      // first, since the core may not pass it.
      setMaximumPoolSize( Math.max( newPoolSize, getCorePoolSize() ) );
      setCorePoolSize( newPoolSize );
      setMaximumPoolSize( newPoolSize );
      
      ThreadPoolExecutor.logger.info( LogMessageId.ThreadPoolConfigUpdated, "Threadpool configuration has been updated", ThreadPoolExecutor.this.poolName, newPoolSize );
    }
    
  }
  
  private class QueuedNotificationListener implements Runnable{
    
    @Override
    public void run(){
      // Keep-alive is applied first; with core time-out on, it also governs idle core threads.
      Duration keepAlive = ThreadPoolExecutor.this.keepAliveCP.get();
      setKeepAliveTime( keepAlive.getLength(), keepAlive.getUnit() );
      // The core is lowered first where the new maximum falls below it, since the maximum may
      // not pass below the core.
      setCorePoolSize( Math.min( getCorePoolSize(), ThreadPoolExecutor.this.maxPoolSizeCP.get() ) );
      setMaximumPoolSize( ThreadPoolExecutor.this.maxPoolSizeCP.get() );
      // Core is set last, once the maximum already holds its new value; e.g. core 10 and max 20
      // moving to core 2 and max 5 go core 5, max 5, core 2.
      setCorePoolSize( ThreadPoolExecutor.this.corePoolSizeCP.get() );
      // Re-read on every notification, since this listener is also registered for the flag.
      allowCoreThreadTimeOut( ThreadPoolExecutor.this.allowCoreThreadTimeoutCP.get() );
      
      ThreadPoolExecutor.logger.info( LogMessageId.ThreadPoolConfigUpdated, "Threadpool configuration has been updated", ThreadPoolExecutor.this.poolName, keepAlive, ThreadPoolExecutor.this.maxPoolSizeCP.get(), ThreadPoolExecutor.this.corePoolSizeCP.get(), ThreadPoolExecutor.this.allowCoreThreadTimeoutCP.get() );
    }
    
  }
  
}
