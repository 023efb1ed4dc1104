package net.jalrevan.security.framework.concurrent;

/**
 * General exception type to be thrown from scheduled tasks.
 * Scheduled task need to be written to tolerate failure. 
 * Therefore, the exception throw wont be allowed to percolate beyond the task itself. 
 * Basically the execution is wrapped in a big try catch.
 * 
 * Anyway it still a good idea to throw execptions for tasks. 
 * This also helps the logging and error handling.
 */
public class ScheduledTaskFailedException extends Exception
{

	/**
	 * The message becomes the cause's toString(), and ScheduledTask.run logs both the cause and
	 * that message.
	 */
	public ScheduledTaskFailedException(Throwable cause)
	{
		super(cause);
	}

	public ScheduledTaskFailedException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Without a cause, ScheduledTask.run logs this exception itself.
	 */
	public ScheduledTaskFailedException(String message)
	{
		super(message);
	}
}
