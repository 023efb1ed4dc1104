/*
 * Decides breaker state from failures counted in a sliding time window. Failures are kept as
 * Dates, older ones are pruned, and the state trips to OPEN once the count reaches
 * currentThreshold. Once cooldown has passed since the last trip, the next pre-call check moves to
 * HALF_OPEN with currentThreshold 1. Successes then raise it by one step per recoveryRate
 * milliseconds since the recovery attempt, and the state returns to CLOSED when it reaches
 * threshold. Each outcome also sets the owner's service level.
 */
package net.jalrevan.security.framework.circuitbreaker;

import dk.melnovex.log.Logger;

import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.jalrevan.security.framework.configuration.ConfigurationParameterBuilder;
import net.jalrevan.security.framework.configuration.ConfigurationRegistry;
import net.jalrevan.security.framework.configuration.Duration;
import net.jalrevan.security.framework.configuration.IntegerConfigurationParameter;
import net.jalrevan.security.framework.configuration.TimeUnitConfigurationParameter;

class TimedFailurePolicy extends Policy {
	private final static String CONFIG_TIMEWINDOW = "timewindow";
	private final static String CONFIG_COOLDOWNPERIOD = "cooldown";
	private final static String CONFIG_THRESHOLD = "threshold";
	private final static String CONFIG_GRACE_PERIOD = "gracePeriod";
	
	private final static TimeUnitConfigurationParameter timeUnitCP = ConfigurationParameterBuilder.getTimeUnitConfigurationParameter(TimeUnit.MILLISECONDS);
	private final static IntegerConfigurationParameter integerCP = ConfigurationParameterBuilder.getIntegerConfigurationParameter();
	
	/**
	 * Limits read by setConfiguration; the three durations are compared directly with call
	 * timestamps.
	 */
	private final AtomicLong timeWindow = new AtomicLong();
	private final AtomicLong threshold = new AtomicLong();
	private final AtomicLong cooldown = new AtomicLong();
	private final AtomicLong gracePeriod = new AtomicLong();
	
	private final static Duration CONFIG_TIMEWINDOW_DEFAULT = new Duration(5, TimeUnit.MINUTES);
	private final static Duration CONFIG_COOLDOWNPERIOD_DEFAULT = new Duration(10, TimeUnit.MINUTES);
	private final static int CONFIG_THRESHOLD_DEFUALT = 3;
	private final static Duration CONFIG_GRACE_PERIOD_DEFUALT = new Duration(3, TimeUnit.SECONDS);
	
	
	private final CircuitBreaker circuitBreaker;
	
	/**
	 * The failure count that trips the circuit now; it equals threshold after a forced close or a
	 * reload and starts at 1 in recovery, so one failure reopens a fresh half-open breaker.
	 */
	private final AtomicLong currentThreshold = new AtomicLong();
	
	/**
	 * Milliseconds per recovery step, cooldown / threshold; the defaults give 600000 / 3 = 200000.
	 */
	private final AtomicLong recoveryRate = new AtomicLong();
	
	private final AtomicLong lastSuccess = new AtomicLong();
	private final AtomicLong lastFailure = new AtomicLong();
	private final ConcurrentSkipListSet recordedFailures = new ConcurrentSkipListSet();
	
	
	/**
	 * Loads the limits, then registers a listener with the ConfigurationRegistry under the
	 * circuitbreaker prefix that runs setConfiguration again.
	 */
	TimedFailurePolicy(CircuitBreaker owner, Properties initialSettings) {
		this.circuitBreaker = owner;
		setConfiguration(null);
		ConfigurationRegistry.getInstance().registerNotificationListener(new NotificationListener(), 
																		 CircuitBreakerGroup.CONFIGURATION_PREFIX);
	}
	
	
	/**
	 * Prunes the window first; CLOSED and HALF_OPEN pass through with a refreshed service level,
	 * while any other state waits for cooldown.
	 */
	@Override
	CircuitBreakerState updateStateBeforeCall(long timestamp, CircuitBreakerState previousState) {
		removeOldFailures(timestamp);
		if (previousState == CircuitBreakerState.CLOSED || 
			previousState == CircuitBreakerState.HALF_OPEN) {
			calculateServiceLevel(previousState);
			return previousState;
		}
		
		
		CircuitBreakerState newState = previousState;
		
		
		// check to see if it's time to let the record determine if the service is ok yet
		long recoveryTime = this.circuitBreaker.getLastTripped() + this.cooldown.get();
		// Recovery starts strictly after lastTripped + cooldown; e.g. tripped at 1000 with
		// cooldown 600000, a call at 601001 goes HALF_OPEN and one at 601000 stays OPEN.
		if (timestamp > recoveryTime) {
			Logger.debug(this.circuitBreaker.getLoggerName(), ErrorCodes.STATE_CHANGE, 
						 this.circuitBreaker.getLogMsgPrefix() + "TimedFailurePolicy - time to recover");
			newState = CircuitBreakerState.HALF_OPEN;
			// Recovery starts from a threshold of one and an empty window, so the first new
			// failure trips again.
			currentThreshold.set(1);
			recordedFailures.clear();
			calculateServiceLevel(newState);
		} else {
			Logger.debug(this.circuitBreaker.getLoggerName(), ErrorCodes.STATE_CHANGE, 
						 this.circuitBreaker.getLogMsgPrefix() + "TimedFailurePolicy - " + 
						 (recoveryTime - timestamp) + " ms to next recovery attempt");
		}
		return newState;
	}

	/**
	 * A success in OPEN only updates lastSuccess, in CLOSED it refreshes the service level, and in
	 * HALF_OPEN it advances recovery.
	 */
	@Override
	CircuitBreakerState registerSuccessFulCall(long timestamp, CircuitBreakerState previousState) {
		this.lastSuccess.set(timestamp);
		if (previousState == CircuitBreakerState.OPEN) {
			return previousState;
		}
		removeOldFailures(timestamp);
		if (previousState == CircuitBreakerState.CLOSED) {
			calculateServiceLevel(previousState);
			return previousState;
		}
		
		
		CircuitBreakerState newState = previousState;
		
		
		long timeSinceRecovery = timestamp - this.circuitBreaker.getLastRecoveryAttemt();
		// Steps grow with elapsed time, not with the number of successes; e.g. rate 200000 and
		// 450000 ms elapsed give 1 + 2 = 3, which with threshold 3 closes the circuit.
		long recoveryStep = 1 + timeSinceRecovery / this.recoveryRate.get(); 
		Logger.debug(this.circuitBreaker.getLoggerName(), ErrorCodes.STATE_CHANGE, 
					 this.circuitBreaker.getLogMsgPrefix() + "TimedFailurePolicy - recovery step is now: " + recoveryStep);
		
		// Capped at threshold so the equality check below can detect that recovery is complete.
		currentThreshold.set(Math.min(recoveryStep, this.threshold.get()));
		
		if (currentThreshold.get() == this.threshold.get()) {
			Logger.debug(this.circuitBreaker.getLoggerName(), ErrorCodes.STATE_CHANGE, 
						 this.circuitBreaker.getLogMsgPrefix() + "TimedFailurePolicy - recovery complete");
			newState = CircuitBreakerState.CLOSED;
		}
		calculateServiceLevel(newState);
		return newState;	
	}

	/**
	 * Synchronized so the grace check and the lastFailure update act as one step when failures
	 * arrive together.
	 */
	@Override
	synchronized CircuitBreakerState registerFailedCall(long timestamp, CircuitBreakerState previousState, Throwable cause) {
		
		if (previousState == CircuitBreakerState.OPEN) {
			return previousState;
		}
		
		
		// make sure we don't record the same occurring failure twice
		boolean newFailure = this.lastFailure.get() + this.gracePeriod.get() < timestamp ||
							 this.lastFailure.get() < this.lastSuccess.get();
								
		// A failure counts only if the grace period has passed since the last counted one or a
		// success came after it; e.g. with grace 3000 and lastFailure 10000, a failure at 12000 is
		// ignored unless a success was recorded in between.
		if (!newFailure) {
			return previousState;
		}
		
		this.lastFailure.set(timestamp);
		this.recordedFailures.add(new Date(timestamp));
		removeOldFailures(timestamp);
		
		CircuitBreakerState newState = previousState;
		
		Logger.debug(this.circuitBreaker.getLoggerName(), ErrorCodes.STATE_CHANGE, 
					 this.circuitBreaker.getLogMsgPrefix() + "TimedFailurePolicy - recordedFailures.size(): " + recordedFailures.size());
		
		// check to see if circuit needs to be tripped
		if (recordedFailures.size() >= currentThreshold.get()) {
			Logger.debug(this.circuitBreaker.getLoggerName(), ErrorCodes.STATE_CHANGE, 
						 this.circuitBreaker.getLogMsgPrefix() + "TimedFailurePolicy - trip circuit");
			// With the defaults, the third counted failure within five minutes trips the circuit;
			// during recovery one failure is enough.
			newState = CircuitBreakerState.OPEN;
		}
		calculateServiceLevel(newState);
		return newState;	
	}


	/**
	 * A forced HALF_OPEN from any state other than OPEN changes nothing here.
	 */
	@Override
	void forceState(long timestamp, CircuitBreakerState previousState, CircuitBreakerState forcedState) {
		if (forcedState == CircuitBreakerState.CLOSED) {
			Logger.debug(this.circuitBreaker.getLoggerName(), ErrorCodes.STATE_CHANGE, 
						 this.circuitBreaker.getLogMsgPrefix() + "TimedFailurePolicy - force state closed");
			// in these states we clear our recorded failures and set recovery step to threshold
			recordedFailures.clear();
			currentThreshold.set(this.threshold.get());
		}
		
		if (forcedState == CircuitBreakerState.HALF_OPEN && previousState == CircuitBreakerState.OPEN) {
			Logger.debug(this.circuitBreaker.getLoggerName(), ErrorCodes.STATE_CHANGE, 
						 this.circuitBreaker.getLogMsgPrefix() + "TimedFailurePolicy - force recovery");
			// in these states we clear our recorded failures and set recovery step to 1
			recordedFailures.clear();
			currentThreshold.set(1);
		}
		
		if (forcedState == CircuitBreakerState.OPEN) {
			Logger.debug(this.circuitBreaker.getLoggerName(), ErrorCodes.STATE_CHANGE, 
						 this.circuitBreaker.getLogMsgPrefix() + "TimedFailurePolicy - force trip");
			recordedFailures.clear();
		}
	}
	
	/**
	 * The level is capacity minus failure share in whole percent: currentThreshold*100/threshold
	 * minus failures*100/currentThreshold. e.g. threshold 3, currentThreshold 3 and one failure
	 * give 100 - 33 = 67; currentThreshold 1 with no failures gives 33.
	 */
	private void calculateServiceLevel(CircuitBreakerState currentState) {
		if (currentState == CircuitBreakerState.OPEN) {
			this.circuitBreaker.setServiceLevel(0);
		}
		if (currentState == CircuitBreakerState.HALF_OPEN || 
			currentState == CircuitBreakerState.CLOSED) {

			long capacityPct =  (currentThreshold.get() * 100) / threshold.get();
			long failuresPct = (this.recordedFailures.size() * 100) / currentThreshold.get();
			long serviceLevelPct = capacityPct - failuresPct;
			this.circuitBreaker.setServiceLevel((int) serviceLevelPct);
		}
	}

	/**
	 * headSet excludes its bound, so a failure exactly timeWindow old is kept; e.g. window 300000
	 * at time 400000 drops failures before 100000.
	 */
	private void removeOldFailures(long timestamp) {
		Date evictDate = new Date(timestamp-this.timeWindow.get());
		this.recordedFailures.removeAll(recordedFailures.headSet(evictDate));
	}
	
	/**
	 * Each limit is looked up through the owner's resolveProperty, falling back to a 5 minute
	 * window, a 10 minute cooldown, a threshold of 3 and a 3 second grace period.
	 */
	@Override
	void setConfiguration(Properties properties) {
		this.timeWindow.set(this.circuitBreaker.resolveProperty(CONFIG_TIMEWINDOW, timeUnitCP, 
																new Duration(CONFIG_TIMEWINDOW_DEFAULT, TimeUnit.MILLISECONDS)).getLength());
		
		this.cooldown.set(this.circuitBreaker.resolveProperty(CONFIG_COOLDOWNPERIOD, timeUnitCP, 
					 										  new Duration(CONFIG_COOLDOWNPERIOD_DEFAULT, TimeUnit.MILLISECONDS)).getLength());
		
		this.threshold.set(this.circuitBreaker.resolveProperty(CONFIG_THRESHOLD, integerCP, 
															   CONFIG_THRESHOLD_DEFUALT).intValue());
		
		
		this.gracePeriod.set(this.circuitBreaker.resolveProperty(CONFIG_GRACE_PERIOD, timeUnitCP, 
				 										  		 new Duration(CONFIG_GRACE_PERIOD_DEFUALT, TimeUnit.MILLISECONDS)).getLength());
		
		// clear recorded failures, recalculate the recovery rate and reset the recovery step to threshold
		this.recordedFailures.clear();
		// Depends on both cooldown and threshold, so it must follow their updates.
		this.recoveryRate.set(this.cooldown.get()/ this.threshold.get());
		currentThreshold.set(this.threshold.get());
	}
	
	/**
	 * Runs on each registry notification and reloads every limit, which also empties the failure
	 * window.
	 */
	private class NotificationListener implements Runnable {
		@Override
		public void run() {
			setConfiguration(null);
		}
	}
}
