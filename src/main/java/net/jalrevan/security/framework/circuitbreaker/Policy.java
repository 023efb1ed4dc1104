/*
 * Defines the steps a breaker hands to its state rule: most take a timestamp and the previous
 * state and return the next state, while configuration changes and forced states are passed on
 * without a result.
 */
package net.jalrevan.security.framework.circuitbreaker;

import java.util.Properties;

public abstract class Policy {

	abstract CircuitBreakerState updateStateBeforeCall(long timePoint, CircuitBreakerState previousState);

	abstract CircuitBreakerState registerFailedCall(long timePoint, CircuitBreakerState previousState, 
													Throwable cause);

	abstract CircuitBreakerState registerSuccessFulCall(long currentTime, CircuitBreakerState previousState);
	
	abstract void setConfiguration(Properties properties);

	abstract void forceState(long timestamp, CircuitBreakerState oldState, CircuitBreakerState newState);

}
