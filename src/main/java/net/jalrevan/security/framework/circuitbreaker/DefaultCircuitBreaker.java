/*
 * Turns the base breaker's state into a yes/no gate: canPerformCall has the base class update the
 * state before a call and allows it only in CLOSED or HALF_OPEN, and outcomes are reported through
 * the inherited register methods.
 */
package net.jalrevan.security.framework.circuitbreaker;

import dk.melnovex.statistics.Statistics;

public class DefaultCircuitBreaker extends CircuitBreaker {

	public DefaultCircuitBreaker(Statistics statistics, String name, CircuitBreakerGroup group) {
		super(statistics, name, group);
	}
	
	/**
     * We only allow calls in CLOSED and HALF_OPEN states
     * @return true if call is allowed
     */
    public boolean canPerformCall() {
    	CircuitBreakerState newState = updateStateBeforeCall();
    	if (newState == CircuitBreakerState.CLOSED || newState == CircuitBreakerState.HALF_OPEN ) {
			return true;
		}
		return false;
    }
    
    @Override
    public void registerFailedCall(Throwable t) {
    	super.registerFailedCall(t);
    }
    
    @Override
    public void registerSuccessFulCall() {
    	super.registerSuccessFulCall();
    }
}
