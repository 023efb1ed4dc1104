/*
 * Keeps a named set of circuit breakers that share one recovery rule. Configuration flows from
 * setConfiguration into the group's algorithm and then on to each member. Members report state
 * changes through notifyStateChange, which counts member states with recordStats. When no member
 * is CLOSED or HALF_OPEN and the change was not forced, it forces members into HALF_OPEN unless
 * the algorithm is NONE. The member set is copy-on-write, so each loop walks a snapshot and can
 * run alongside add and remove.
 */
package net.jalrevan.security.framework.circuitbreaker;

import dk.melnovex.log.Logger;
import dk.melnovex.statistics.Statistics;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

import net.jalrevan.security.common.util.HashUtil;

/**
 * <p>A named group of circuit breakers.
 * <p>The group defines an algorithm, read from the configuration, that is applied
 * when the state of a member changes and all members appear broken.
 * <p>The <i>ALL</i> algorithm forces a recovery attempt of every circuit breaker in the
 * group, <i>OTHER</i> skips the breaker that caused the change and <i>NONE</i> does nothing.
 */
public class CircuitBreakerGroup {

	/**
	 * Start of every configuration key for the group; the algorithm key is this prefix, the group
	 * name, a dot and groupalgorithm, e.g. circuitbreaker.db.groupalgorithm.
	 */
	static final String CONFIGURATION_PREFIX = "circuitbreaker.";
	
	/** Used when reporting statistics */
	static final String STATS_NAME_PREFIX = "CircuitBreaker: ";

	/**
	 * Used when logging to specific circuit breaker loggers
	 */
	static final String LOGGER_NAME_PREFIX = "circuitbreaker.";

	private final static String CONFIG_ALGORITHM = "groupalgorithm";

	/**
	 * Used when the key is missing or unrecognized, or when the properties are null.
	 */
	private final static GroupAlgorithm CONFIG_ALGORITHM_DEFAULT = GroupAlgorithm.ALL;

	private final Statistics statistics;

	private final String name;
	
	private final String loggerName;
	
	private final String timerPrefix;
	
	private final String logMsgPrefix;

	/**
	 * Members are compared by their equals, so adding one that is already present changes nothing.
	 */
	private final CopyOnWriteArraySet circuitBreakers = new CopyOnWriteArraySet();

	/**
	 * Replaced on each setConfiguration and read on each state notification, possibly from other
	 * threads.
	 */
	private final AtomicReference algorithm = new AtomicReference();

	/**
	 * The derived names are built before setConfiguration, because it needs the name for its key
	 * and the logger fields for logging; the set is still empty here, so no member is notified.
	 */
	public CircuitBreakerGroup(String groupName, Statistics stats, Properties initialSettings) {
		this.statistics = stats;
		this.name = groupName;
		loggerName = LOGGER_NAME_PREFIX + this.name;
		logMsgPrefix = "Group: " + this.name + ": ";
		// e.g. group db gives timer names such as CircuitBreaker: db - state.open.
		timerPrefix = STATS_NAME_PREFIX + this.name + " - ";
		setConfiguration(initialSettings);
		Logger.info(this.loggerName, ErrorCodes.CREATION, this.logMsgPrefix + "Created");
	}

	public String getName() {
		return name;
	}

	public void add(CircuitBreaker circuitBreaker) {
		circuitBreakers.add(circuitBreaker);
		Logger.info(this.loggerName, ErrorCodes.GROUP_CHANGE, this.logMsgPrefix + circuitBreaker + " added to group " + this.name);
		// Counts are reported after every membership change so the timers match the new set.
		recordStats();
	}

	public void remove(CircuitBreaker circuitBreaker) {
		circuitBreakers.remove(circuitBreaker);
		Logger.info(this.loggerName, ErrorCodes.GROUP_CHANGE, this.logMsgPrefix + circuitBreaker + " removed from group " + this.name);
		recordStats();
	}

	public void removeAll() {
		Logger.info(this.loggerName, ErrorCodes.GROUP_CHANGE, this.logMsgPrefix + "All removed");
		circuitBreakers.clear();
		recordStats();
	}

	boolean isMember(CircuitBreaker circuitBreaker) {
		return circuitBreakers.contains(circuitBreaker);
	}

	@Override
	public String toString() {
		return this.name;
	}

	/**
	 * Matching ignores case, and any value other than all, other or none leaves the default ALL,
	 * so Other selects OTHER. The algorithm is stored before members are notified, and every
	 * member gets the same properties object, an empty one when null was passed.
	 */
	public void setConfiguration(Properties properties) {
		Properties effectiveProperties = properties;
		if (effectiveProperties == null) {
			Logger.info(this.loggerName, ErrorCodes.NEW_CONFIG, "Properties is null, reverting to defaults");
			effectiveProperties = new Properties();
		}
		String key = CONFIGURATION_PREFIX + this.name + "." + CONFIG_ALGORITHM;
		String value = effectiveProperties.getProperty(key);
		GroupAlgorithm newAlgo = CONFIG_ALGORITHM_DEFAULT;
		if (GroupAlgorithm.ALL.text.equalsIgnoreCase(value)) {
			newAlgo = GroupAlgorithm.ALL;;
		}
		if (GroupAlgorithm.OTHER.text.equalsIgnoreCase(value)) {
			newAlgo = GroupAlgorithm.OTHER;
		}
		if (GroupAlgorithm.NONE.text.equalsIgnoreCase(value)) {
			newAlgo = GroupAlgorithm.NONE;
		}
		algorithm.set(newAlgo);

		Iterator iterator = circuitBreakers.iterator();
		Logger.info(this.loggerName, ErrorCodes.NEW_CONFIG, 
					this.logMsgPrefix + "Got new configuration, algoritm is now:" + newAlgo);
			
		while (iterator.hasNext()) {
			CircuitBreaker currentBreaker = (CircuitBreaker) iterator.next();
			Logger.info(this.loggerName, ErrorCodes.NEW_CONFIG, 
						this.logMsgPrefix + "notifying circuit breaker:" + currentBreaker);
			currentBreaker.setConfiguration(effectiveProperties);
		}
	}
	
	/**
	 * breaker is the member whose state changed; OTHER matches it by identity, not equals.
	 */
	void notifyStateChange(long timeStamp, CircuitBreakerState oldState, 
						   CircuitBreakerState newState, CircuitBreaker breaker, boolean forced) {
		// Stats are recorded before any early return, so forced changes still update the counts.
		boolean allcircuitsBroken = recordStats();
		
		// we do nothing when state is forced
		if (forced) {
			Logger.debug(this.loggerName, ErrorCodes.STATE_CHANGE, 
				         this.logMsgPrefix + "state is forced, group algorithm not executing");
			return;
		}
		
		// we do nothing if there are functional circuit breakers in the group
		if (!allcircuitsBroken) {
			return;
		}
		
		// we do nothing if the algorithm is configured to none
 		if(algorithm.get() == GroupAlgorithm.NONE) {
			return;
		}

 		Logger.warn(this.loggerName, ErrorCodes.STATE_CHANGE, 
				    this.logMsgPrefix + "State has changed and all circuits appear broken");

 		
 		// We apply the algorithm the group is configured to use
		Iterator iterator = circuitBreakers.iterator();
		while (iterator.hasNext()) {
			CircuitBreaker currentBreaker = (CircuitBreaker) iterator.next();
			
			// with the OTHER algorithm, the breaker that caused the change is not forced to recover
			if ((currentBreaker == breaker) && (algorithm.get() == GroupAlgorithm.OTHER)) {
				continue;
			}
			
			currentBreaker.forceState(CircuitBreakerState.HALF_OPEN);
			Logger.warn(this.loggerName, ErrorCodes.FORCE_STATE, 
				        "Group policy forces recovery attempt of " + currentBreaker);
		}
	}

	String getLogMsgPrefix() {
		return logMsgPrefix;
	}

	String getLoggerName() {
		return loggerName;
	}

	String getTimerPrefix() {
		return timerPrefix;
	}

	// records the stats and returns true if all circuit breakers are open
	private boolean recordStats() {
		// States other than the three counted are ignored, so the result is true whenever no
		// member is CLOSED or HALF_OPEN, including an empty set; e.g. two OPEN members give true.
		Iterator iterator = circuitBreakers.iterator();
		int closed = 0;
		int halfopen = 0;
		int open = 0;
		while (iterator.hasNext()) {
			CircuitBreaker breaker = (CircuitBreaker) iterator.next();
			CircuitBreakerState state = breaker.getState();
			if (state == CircuitBreakerState.CLOSED) {
				closed++;
			}
			if (state == CircuitBreakerState.OPEN) {
				open++;
			}
			if (state == CircuitBreakerState.HALF_OPEN) {
				halfopen++;
			}
		}
		
		// With no Statistics only the result is computed.
		if (this.statistics != null) {
			statistics.getTimer(this.timerPrefix + "state.closed").add(closed);
			statistics.getTimer(this.timerPrefix + "state.open").add(open);
			statistics.getTimer(this.timerPrefix + "state.halfopen").add(halfopen);
		}
		return (closed + halfopen ) == 0;
	}

	/**
	 * Three fixed constants; equality compares only the number, and text is both the spelling
	 * matched in configuration and the logged form.
	 */
	private static class GroupAlgorithm implements Serializable {
		private static final long serialVersionUID = 8768333602560178397L;

		public static final GroupAlgorithm NONE = new GroupAlgorithm(1, "none");
		public static final GroupAlgorithm ALL = new GroupAlgorithm(2, "all");
		public static final GroupAlgorithm OTHER = new GroupAlgorithm(3, "other");

		private final int value;
		private final String text;

		private GroupAlgorithm(int value, String text) {
			this.value = value;
			this.text = text;
		}

		@Override
		public int hashCode() {
			return HashUtil.getSecuredHashKey(this);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			GroupAlgorithm other = (GroupAlgorithm) obj;
			if (value != other.value)
				return false;
			return true;
		}

		@Override
		public String toString() {
			return this.text;
		}
	}

}
