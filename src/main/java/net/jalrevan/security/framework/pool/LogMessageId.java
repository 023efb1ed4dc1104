package net.jalrevan.security.framework.pool;

/**
 * Log message IDs for this package.
 * 
 */
public enum LogMessageId {
    /**
     * The pool configuration has been updated.
     */
    PoolConfigUpdated;
}
