package net.jalrevan.security.framework.concurrent;

import java.util.concurrent.atomic.AtomicInteger;

import net.jalrevan.security.framework.logging.Logger;
import net.jalrevan.security.framework.logging.LoggerNames;

/**
 * A task rejection policy which executes the task in the caller thread.
 */
class CallerRunsPolicy extends java.util.concurrent.ThreadPoolExecutor.CallerRunsPolicy
{
	private static final Logger logger = new Logger(LoggerNames.Concurrent);
	private AtomicInteger rejectionCount = new AtomicInteger(0);
	

	/**
	 * Executes the rejected task in the calling thread.
	 */
	@Override
	public void rejectedExecution ( Runnable r, java.util.concurrent.ThreadPoolExecutor e )
	{
		// Counted before delegating, so a rejection still counts when the parent discards the task
		// because the executor is shut down.
		this.rejectionCount.incrementAndGet();
		logger.debug("Rejected execution", this.rejectionCount.get());
		super.rejectedExecution(r, e);
	}

	public int getRejectionCount()
	{
		return this.rejectionCount.get();
	}
}
