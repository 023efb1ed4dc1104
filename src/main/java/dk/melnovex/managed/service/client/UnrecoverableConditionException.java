package dk.melnovex.managed.service.client;

/**
 * 
 * An exception to be thrown when the app has entered a state that is not accepted and likely impossible to be recovered from.
 * 
 *
 */
public class UnrecoverableConditionException extends RuntimeException
{

	/**
	 * Unchecked, so it propagates without throws clauses. The cause is kept for its stack trace.
	 */
	public UnrecoverableConditionException(final String message, final Exception cause)
	{
		super(message, cause);
	}
}
