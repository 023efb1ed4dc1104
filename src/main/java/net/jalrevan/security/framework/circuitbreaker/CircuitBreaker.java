/*
 * Tracks one circuit breaker's state, which a pluggable Policy decides on each event.
 * updateStateBeforeCall, registerSuccessFulCall, registerFailedCall and forceState each take the
 * time and current state, ask the policy for a new state, and pass both to recordState.
 * recordState stores the state and resets timestamps and call counters on transitions into or out
 * of OPEN. It also reports service level, uptime, downtime and counters to Statistics and notifies
 * the group if there is one. The three event methods call the policy without a null check, so
 * setPolicy must come first.
 */
package net.jalrevan.security.framework.circuitbreaker;

import dk.melnovex.log.Logger;
import dk.melnovex.statistics.Statistics;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.jalrevan.security.framework.configuration.ConfigurationParameter;
import net.jalrevan.security.framework.configuration.ValidationException;

class CircuitBreaker
{
   //Policy fields
   protected final AtomicReference currentPolicy = new AtomicReference();
   protected final String name;
   protected final CircuitBreakerGroup group;
   protected final String loggerName;
   protected final String timerPrefix;
   protected final String logMsgPrefix;
   protected final Statistics statistics;
   /**
    * Starts CLOSED; within this class only recordState writes it.
    */
   protected final AtomicReference currentState = new AtomicReference(CircuitBreakerState.CLOSED);
   /**
    * Starts at 100 and is kept within 0..100 by setServiceLevel; recordState reports it on every
    * call.
    */
   protected final AtomicInteger serviceLevel = new AtomicInteger(100);
   
   //Recovery handling
   private final AtomicLong lastRecoveryAttempt = new AtomicLong();
   /**
    * Set when the state goes from HALF_OPEN or CLOSED to OPEN; downtime is measured from it.
    */
   private final AtomicLong lastTripped = new AtomicLong();
   /**
    * Both counters restart at zero on every transition into or out of OPEN.
    */
   private final AtomicLong successCallSinceLastRecoveryAttempt = new AtomicLong();
   private final AtomicLong failedCallSinceLastRecoveryAttempt = new AtomicLong();

   protected CircuitBreaker(Statistics staticStatistics, String name, CircuitBreakerGroup group)
   {
      this.name = name;
      this.group = group;
      statistics = staticStatistics;
      // With a null group, the logger name, message prefix and timer prefix use fixed stand-alone
      // forms instead of the group's.
      if(group != null)
      {
         this.loggerName = group.getLoggerName() + "." + name;
         logMsgPrefix = "Group: " + group.getName() + ", Breaker: " + name + ": ";
         timerPrefix = group.getTimerPrefix() + name + " - ";
      }
      else
      {
         this.loggerName = "circuitbreaker." + name;
         logMsgPrefix = "Group: none, Breaker: " + name + ": ";
         timerPrefix = "CircuitBreaker: " + name + " - ";
      }
      // Both timestamps start at creation, so the first uptime or downtime figures count from
      // construction.
      lastRecoveryAttempt.set(System.currentTimeMillis());
      lastTripped.set(System.currentTimeMillis());
      Logger.info(loggerName, "CBREAK-I0001", logMsgPrefix + "Created ");
   }
   
   //TODO document
   //TODO test
   CircuitBreakerState updateStateBeforeCall()
   {
      // The time is read once, so the policy and the statistics see the same instant.
      final long currentTime = System.currentTimeMillis();
      final CircuitBreakerState oldState = getState();
      final CircuitBreakerState newState = getPolicy().updateStateBeforeCall(currentTime, oldState);
      Logger.debug(loggerName, "CBREAK-W0003", logMsgPrefix + "updateStateBeforeCall: oldState: " + oldState + ", newState:" + newState);
      recordState(currentTime, oldState, newState);
      return newState;
   }

   //TODO: Document
   //TODO: test
   void registerSuccessFulCall()
   {
      final long currentTime = System.currentTimeMillis();
      final CircuitBreakerState oldState = getState();
      final CircuitBreakerState newState = getPolicy().registerSuccessFulCall(currentTime, oldState);
      successCallSinceLastRecoveryAttempt.incrementAndGet();
      Logger.debug(loggerName, "CBREAK-W0003", logMsgPrefix + "registerSuccessfulCall: oldState: " + oldState + ", newState:" + newState);
      recordState(currentTime, oldState, newState);
   }
   
   //TODO: document
   //TODO: Test
   void registerFailedCall(Throwable t)
   {
      final long currentTime = System.currentTimeMillis();
      final CircuitBreakerState oldState = getState();
      final CircuitBreakerState newState = getPolicy().registerFailedCall(currentTime, oldState, t);
      // The failure is counted after the policy decides. If that decision moves CLOSED or
      // HALF_OPEN to OPEN, recordState then zeroes the counter, so the tripping call is not kept
      // in it.
      failedCallSinceLastRecoveryAttempt.incrementAndGet();
      Logger.debug(loggerName, "CBREAK-W0003", logMsgPrefix + "registerFailedCall: oldState: " + oldState + ", newState:" + newState);
      recordState(currentTime, oldState, newState);
   }
   
   //TODO: doc
   public CircuitBreakerState getState()
   {
      return (CircuitBreakerState)currentState.get();
   }
   
   //This method may be used when some service directly depends on this individual breaker, and wants to handle it individually. 
   public void revokeGroupMembership()
   {
      // Does nothing for a breaker created without a group.
      if(group != null)
      {
         group.remove(this);
      }
   }
   
   //TODO: document
   //TODO test
   void forceState(CircuitBreakerState newState)
   {
      long timestamp =  System.currentTimeMillis();
      // Unlike the event methods, this tolerates a missing policy and still records the new state.
      CircuitBreakerState oldState = (CircuitBreakerState)currentState.get();
	   Logger.warn(loggerName, "CBREAK-W0004", logMsgPrefix + "State forced to " + newState);
      Policy policy = getPolicy();
      if(policy != null)
      {
         policy.forceState(timestamp, oldState, newState);
      }
      // The forced flag reaches the group through recordState.
      recordState(timestamp, oldState, newState, true);
   }

   //TODO: Refactor to getOpenness. getOpenness means how open or closed this is. 100 means fully open.
   public int getServiceLevel()
   {
      return serviceLevel.get();
   }

   void setServiceLevel(int value)
   {
      // Example: 150 stores 100 and -5 stores 0; each logs the value that was passed in.
      int newServiceLevel = value;
      if(value < 0)
      {
         Logger.info(loggerName, "CBREAK-I0005", logMsgPrefix + "Service level was truncated from " + value + " to 0");
         newServiceLevel = 0;
      }
      if(value > 100)
      {
         Logger.info(loggerName, "CBREAK-I0005", logMsgPrefix + "Service level was truncated from " + value + " to 100");
         newServiceLevel = 100;
      }
      serviceLevel.set(newServiceLevel);
   }

   long getLastRecoveryAttemt()
   {
      return lastRecoveryAttempt.get();
   }
   
   long getLastTripped()
   {
      return lastTripped.get();
   }

   public void setConfiguration(Properties newConfig)
   {
      Logger.info(loggerName, "CBREAK-I0002", logMsgPrefix + "New configuration for circuit breaker");
      // A null configuration is replaced by empty Properties, so the policy is never handed null.
      Properties effectiveProperties = newConfig;
      if(effectiveProperties == null)
      {
         Logger.info(loggerName, "CBREAK-I0002", "Properties is null, reverting to defaults");
         effectiveProperties = new Properties();
      }
      
      getPolicy().setConfiguration(effectiveProperties);
      
      //Force recovery of future behaviour after configuration changes
      Logger.warn(loggerName, "CBREAK-W0004", logMsgPrefix + "Forcing state change because of new configuration");
      
      //TODO Sync on currentstate.
      forceState(CircuitBreakerState.CLOSED);
   }
   
   public String getName()
   {
      return name;
   }
   
   //TODO: Instead of setterphilia storing this references in constructor, should this one maybe also only be setable by group manager? 
   public CircuitBreakerGroup getGroup()
   {
      return group;
   }
   
   void setPolicy(Policy policy)
   {
      Logger.info(loggerName, "CBREAK-I0006", logMsgPrefix + "Registering policy " + policy.getClass());
      // No null check here; with a null policy the three event methods fail, while forceState
      // skips the policy.
      currentPolicy.set(policy);
   }
   
   Policy getPolicy()
   {
      return (Policy)currentPolicy.get();
   }
   
   public String toString()
   {
      return this.name;
   }

   // Various housekeeping / inner workings below. Internal methods should not be called by other classes.
   
   String getTimerPrefix()
   {
      return timerPrefix;
   }
   
   String getLoggerName()
   {
      return loggerName;
   }

   String getLogMsgPrefix()
   {
      return logMsgPrefix;
   }
   
   /* Breaker property resolving.
    * A breaker is part of a group, unless it is stand-alone.
    * Settings can exist as breaker specific or as group specific settings. Breaker specific ones are tried first, then group specific ones.
    * If the breaker is stand-alone, only breaker specific settings are resolved. 
    * Configured values have precedence, then defaults.
    */
	<T> T resolveProperty(String postFix, ConfigurationParameter<T> parameter, T defaultValue)
	{
	   // Lookup stops at the first non-null value. A ValidationException at the breaker key ends
	   // the search without trying the group key. Example: group g, breaker b and postFix timeout
	   // read circuitbreaker.g.b.timeout, then circuitbreaker.g.timeout. A null defaultValue can
	   // make the result null.
	   T result = null;
		
		try
		{
			if(group != null)
			{
				final String breakerKey = "circuitbreaker." + group.getName() + "." + name + "." + postFix;
				result = parameter.get(breakerKey);
				Logger.debug(loggerName, "CBREAK-I0002", logMsgPrefix + "Tried to read key '" + breakerKey + "' with result '" + result + "'");
			
				if(result == null)
				{
					final String groupKey = "circuitbreaker." + group.getName() + "." + postFix;
					result = parameter.get(groupKey);
					Logger.debug(loggerName, "CBREAK-I0002", logMsgPrefix + "Tried to read key '" + groupKey + "' with result '" + result + "'");
				}
			}
			else
			{
				final String breakerKey = "circuitbreaker." + name + "." + postFix;
				result = parameter.get(breakerKey);
				Logger.debug(loggerName, "CBREAK-I0002", logMsgPrefix + "Tried to read key '" + breakerKey + "' with result '" + result + "'");
			}
		}
		catch(ValidationException ve)
		{
			Logger.debug(loggerName, "CBREAK-I0002", logMsgPrefix + "ValidationException reading value, using default value '" + defaultValue + "'");
			result = defaultValue;
		}
		
		if(result == null)
		{
			Logger.debug(loggerName, "CBREAK-I0002", logMsgPrefix + "Could not find keys, using default value '" + defaultValue + "'");
			result = defaultValue;
		}

		return result;
	}
	
	void recordState(long timestamp, CircuitBreakerState oldState, CircuitBreakerState newState)
	{
	   recordState(timestamp, oldState, newState, false);
	}
	
   void recordState(long timestamp, CircuitBreakerState oldState, CircuitBreakerState newState, boolean isforced)
   {
      
		//Policy chooses a state others should leverage from
      if(oldState != newState) 
      {
         // Only a change writes the reference, but the steps below run on every call, so each call
         // reports statistics and notifies the group.
         currentState.set(newState);
         Logger.warn(loggerName, "CBREAK-W0003", logMsgPrefix + "State change from " + oldState + " to " + newState);
      }
      
      //Reset timer and stats counters if you used to be ok and now you are tripped
      if( (oldState == CircuitBreakerState.HALF_OPEN || oldState == CircuitBreakerState.CLOSED) &&
           newState == CircuitBreakerState.OPEN )
      {
   	   // Only trips from HALF_OPEN or CLOSED count; OPEN to OPEN leaves the trip time alone, so
   	   // downtime keeps growing.
   	   Logger.debug(loggerName, "CBREAK-W0003", logMsgPrefix + "recordState - Circuit has been tripped");
         lastTripped.set(timestamp);
         failedCallSinceLastRecoveryAttempt.set(0);
         successCallSinceLastRecoveryAttempt.set(0);
      }
      
      //reset timer and stats counters if you used to be tripped and now you are going to run
      if( oldState == CircuitBreakerState.OPEN &&
          ( newState == CircuitBreakerState.HALF_OPEN || newState == CircuitBreakerState.CLOSED ) )
      {
         // Any exit from OPEN starts a new uptime period with fresh counters, whether the policy
         // or forceState caused it.
         Logger.debug(loggerName, "CBREAK-W0003", logMsgPrefix + "recordState - Circuit set to recover");
         lastRecoveryAttempt.set(timestamp);
         failedCallSinceLastRecoveryAttempt.set(0);
         successCallSinceLastRecoveryAttempt.set(0);
      }
      
      long uptimeSec = 0;
      long downtimeSec = 0;
      if(newState == CircuitBreakerState.HALF_OPEN || newState == CircuitBreakerState.CLOSED)
      {
         // Integer division truncates: a recovery at 10,000 ms and a timestamp of 35,500 ms give
         // 25 seconds. Only one of the two figures is nonzero per call, depending on the new
         // state.
         uptimeSec = (timestamp - lastRecoveryAttempt.get()) / 1000;
      }
      else
      {
         downtimeSec = (timestamp - lastTripped.get()) / 1000;
      }
      
      // With null statistics nothing is reported, and the rest of recordState still runs.
      if(statistics != null)
      {
         statistics.getTimer(timerPrefix + "serviceLevel").add(serviceLevel.longValue()); 
         statistics.getTimer(timerPrefix + "uptimeSec").add(uptimeSec);
         statistics.getTimer(timerPrefix + "downtimeSec").add(downtimeSec);
         statistics.getTimer(timerPrefix + "successfulCallsSinceLastRecoveryAttempt").add(successCallSinceLastRecoveryAttempt.get());
         statistics.getTimer(timerPrefix + "failedCallsSinceLastRecoveryAttempt").add(failedCallSinceLastRecoveryAttempt.get());
      }
      
      //Tell yourself to group manager and trip others if you can 
      if(getGroup() != null)
      {
         Logger.debug(loggerName, "CBREAK-W0003", logMsgPrefix + "recordState - notifying group '" + getGroup().getName() + "'");
         // The group receives the breaker itself and the forced flag.
         getGroup().notifyStateChange(timestamp, oldState, newState, this, isforced);
      }
   }
}
