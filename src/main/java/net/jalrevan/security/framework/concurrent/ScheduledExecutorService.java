package net.jalrevan.security.framework.concurrent;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * An ExecutorService that can schedule commands to run after a given delay, or to execute periodically.
 */
public interface ScheduledExecutorService
{
	/**
	 * Creates and executes a one-shot action that becomes enabled after the given delay.
	 * @param command - the task to execute
	 * @param delay - the time from now to delay execution
	 * @param timeUnit - the time unit of the delay parameter
	 * @return a ScheduledFuture representing pending completion of the task and whose get() method will return null upon completion
	 */
	public ScheduledFuture<?> schedule(ScheduledTask command, long delay, TimeUnit timeUnit);
	
	/**
	 * Creates and executes a periodic action that becomes enabled first after the given initial delay, and subsequently with the given period; 
	 * that is executions will commence after initialDelay then initialDelay+period, then initialDelay + 2 * period, and so on. 
	 * If any execution of the task encounters an exception, subsequent executions are suppressed. 
	 * Otherwise, the task will only terminate via cancellation or termination of the executor. 
	 * If any execution of this task takes longer than its period, then subsequent executions may start late, but will not concurrently execute.
	 * @param command - the task to execute
	 * @param initialDelay - the time to delay first execution
	 * @param period - the period between successive executions
	 * @param unit - the time unit of the initialDelay and period parameters
	 * @return a ScheduledFuture representing pending completion of the task, and whose get() method will throw an exception upon cancellation
	 */
	public ScheduledFuture<?> scheduleAtFixedRate(ScheduledTask command, long initialDelay, long period, TimeUnit unit);
	
	/**
	 * Creates and executes a periodic action that becomes enabled first after the given initial delay, and subsequently with the given delay between the termination of one execution and the commencement of the next. 
	 * If any execution of the task encounters an exception, subsequent executions are suppressed. 
	 * Otherwise, the task will only terminate via cancellation or termination of the executor.
	 * @param command - the task to execute
	 * @param initialDelay - the time delay first execution
	 * @param delay - the delay between the termination of one execution and the commencement of the next
	 * @param unit - the time unit of the initialDelay and delay parameters
	 * @return a ScheduledFuture representing pending completion of the task
	 */
	public ScheduledFuture<?> scheduleWithFixedDelays(ScheduledTask command, long initialDelay, long delay, TimeUnit unit);
}
