package net.jalrevan.security.framework.concurrent;

import java.util.concurrent.atomic.AtomicLong;

import net.jalrevan.security.framework.logging.Logger;
import net.jalrevan.security.framework.logging.LoggerNames;
import net.jalrevan.security.framework.statistics.StatisticsClient;

/**
 * Extension of runnable to be used by a {@link ScheduledExecutorService}.
 * With this class it is possible to do various additional things after/before a span of code.
 * These includes
 * 
 * <ul>
 * <li>getting the average time a task of this type has taken
 * <li>having a trackable unique id for each task most like most tasks but without having to deal with synchronisation
 */
public abstract class ScheduledTask implements Runnable
{
	private static final Logger logger = new Logger(LoggerNames.Concurrent);

	/**
	 * Shared by all subclasses, so ids start at 1 and are unique across every task, whatever its
	 * name.
	 */
	private static final AtomicLong idGenerator = new AtomicLong(1);
	protected final AtomicLong invocations;
	protected final long id;

	private final String name;

	/**
	 * Constructor for subclasses
	 * @param name - the name of the task
	 */
	public ScheduledTask(String name)
	{
		this.invocations = new AtomicLong(0);
		this.name = name;
		this.id = idGenerator.getAndIncrement();
		logger.debug("Task created", name, this.id, this.invocations.get());
	}

	/**
	 * Wrapper around performTask(). 
	 * This method will calculate the time spend running performTask() and report it to the runtime statistics.
	 * It will also check the expected exceptions.
	 */
	@Override
	public final void run()
	{
		long start      = System.currentTimeMillis();
		// Counted at the start, so failed runs are included.
		long invocation = this.invocations.incrementAndGet();
		boolean failure = false;
		try
		{
			performTask();
			logger.debug("Task completed", this.name, this.id, invocation);
		}
		catch(ScheduledTaskFailedException e)
		{
			failure = true;
			// With a cause, the cause and this exception's message are logged. Without one, the
			// exception itself is logged.
			if(e.getCause() != null)
				logger.warn(LogMessageId.ScheduledTaskFailed, "Task failed", e.getCause(), e.getMessage(), this.name, this.id, invocation);
			else
				logger.warn(LogMessageId.ScheduledTaskFailed, "Task failed", e, this.name, this.id, invocation);
		}
		catch(RuntimeException e)
		{
			failure = true;
			logger.warn(LogMessageId.ScheduledTaskFailed, "Task failed with unknown exception", e, this.name, this.id, invocation);
		}
		finally
		{
			long end = System.currentTimeMillis();
			// Recorded for every outcome. An Error passes through with failure still false.
			StatisticsClient.measureOperation("Task: " + this.name, end - start, failure);
		}
	}

	/**
	 * Override this method in subclasses
	 * @throws ScheduledTaskFailedException
	 */
	protected abstract void performTask() throws ScheduledTaskFailedException;

	/**
	 * The name
	 * @return the name
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * The id
	 * @return the id
	 */
	public long getId()
	{
		return this.id;
	}

}
