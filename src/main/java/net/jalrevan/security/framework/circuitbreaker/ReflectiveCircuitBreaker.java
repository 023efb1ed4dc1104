package net.jalrevan.security.framework.circuitbreaker;

import dk.melnovex.statistics.Statistics;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveCircuitBreaker extends CircuitBreaker implements InvocationHandler {

	
	private final Object proxy;
	
	protected ReflectiveCircuitBreaker(Statistics statistics, String name, CircuitBreakerGroup group, Object proxy) {
		super(statistics, name, group);
		this.proxy = proxy;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		CircuitBreakerState newState = updateStateBeforeCall();
		
		// if we are not allowed to perform the call we throw an exception
    	if (newState != CircuitBreakerState.CLOSED && newState != CircuitBreakerState.HALF_OPEN ) {
    		// A refused call never reaches the target and is not registered as a failure.
    		throw (new Exception("d"));
		}
    	
    	// the chance to execute the method has been checked
    	try {
			// The call goes to the stored target, not to the proxy argument. A failure thrown by
			// the target is registered and its original exception is rethrown unwrapped.
			Object result = method.invoke(this.proxy, args);
			registerSuccessFulCall();
			return result;
		} catch (IllegalAccessException  e) { 
			registerFailedCall(e);
			throw e;
		} catch (IllegalArgumentException e) {			
			registerFailedCall(e);
			throw e;
		} catch (InvocationTargetException e) {
			registerFailedCall(e);
			throw e.getCause();
		}
	}
	
	public Object getProxy() {
		return this.proxy;
	}
	

}
