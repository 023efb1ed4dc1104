package net.jalrevan.security.framework.concurrent;

import dk.melnovex.security.passticket.Agent;

import net.jalrevan.security.framework.logging.Logger;
import net.jalrevan.security.framework.logging.LoggerNames;

/**
 * A shared thread group that reports threads dying from uncaught exceptions.
 */
public class ThreadGroup extends java.lang.ThreadGroup
{
	/**
	 * Created when the class loads, and the private constructor keeps it the only instance.
	 */
	private final static ThreadGroup instance = new ThreadGroup("Usi Threadgroup");
	
	private static final Logger logger = new Logger(LoggerNames.Concurrent);
	
	public static ThreadGroup getInstance()
	{
		return instance;
	}
	
	private ThreadGroup(String name)
	{
		super(name);
	}
	
	/**
	 * Logs the death of a thread from an uncaught exception and counts it in the statistics.
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		// Default handling (parent group, default handler or printed stack trace) runs first, then
		// the death is logged and counted.
		super.uncaughtException(t, e);
		logger.warn(LogMessageId.ThreadDied, "Thread has died from uncaught exception (thread,exception)", e, t.getName(), e.getClass(), e.getMessage() );
		Agent.getInstance().getStatistics().getTimer("Concurrency framework: Thread Died").add(1);
	}
}
