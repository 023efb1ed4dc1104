/*
 * Fixed logger names; each constant's name serves as the log4j logger name.
 */
package net.jalrevan.security.framework.logging;

public enum LoggerNames {
	ConfigurationHandler, Concurrent, LruCache, AuditLogging, Interceptor
}
