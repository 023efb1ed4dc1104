package net.jalrevan.security.framework.circuitbreaker;

/**
 * The states of a circuit breaker.
 */
public enum CircuitBreakerState {
	CLOSED, OPEN, HALF_OPEN
}
