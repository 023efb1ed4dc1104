package net.jalrevan.security.framework.statistics;

/**
 * Log message IDs for this package.
 * 
 */
public enum LogMessageId {
    /**
     * A statistics object was not found.<br/>
     * 1: Log prefix and method name<br/>
     */
    NoStatisticsObject;
}
