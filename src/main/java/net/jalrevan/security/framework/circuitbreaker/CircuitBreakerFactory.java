/*
 * Builds a breaker driven by a TimedFailurePolicy made from the given settings, and registers it
 * in the group.
 */
package net.jalrevan.security.framework.circuitbreaker;

import dk.melnovex.statistics.Statistics;

import java.util.Properties;

public class CircuitBreakerFactory
{
   //TODO: Documentation
   public static DefaultCircuitBreaker createDefaultTimedCircuitBreaker(CircuitBreakerGroup group, Statistics statistics, String name, Properties initialSettings)
   {
      final DefaultCircuitBreaker breaker = new DefaultCircuitBreaker(statistics, name, group);
      // The policy receives the breaker it will serve.
      final Policy policy = new TimedFailurePolicy(breaker, initialSettings);
      // The policy is set before the breaker joins the group. group must not be null here, since
      // add is called on it.
      breaker.setPolicy(policy);
      group.add(breaker);
      return breaker;
   }
}
