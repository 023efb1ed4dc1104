/*
 * Wraps a log4j logger and formats every line as [messageId] - message, followed by each parameter
 * after a ¤ separator. Each method checks its level first, so no text is built when that level is
 * off. Fatal, error and warning calls also count a StatisticsClient event; info, debug and trace
 * calls do not. Debug and trace calls use the private DebugLogging values as message ids, and the
 * entering, returning, throwing and here methods use the caller's stack frame as the message.
 */
package net.jalrevan.security.framework.logging;

import net.jalrevan.security.framework.statistics.StatisticsClient;

import org.apache.log4j.Level;

public class Logger {

	/**
	 * log4j returns the same logger for the same name, so several wrappers built with one name
	 * share one underlying logger.
	 */
	private final org.apache.log4j.Logger innerLogger;
	private final String loggerName;
	/**
	 * The name must match the logger or category configured for the log4j appender, for example
	 * AUDIT_LOG_Orders.
	 */
	@SuppressWarnings("rawtypes")
	public Logger(String loggerName) {
		// do not use class for lookup, uses logger name used for LOG4J appender
		innerLogger = org.apache.log4j.Logger.getLogger(loggerName);
		this.loggerName = loggerName;
	}

	@SuppressWarnings("rawtypes")
	public Logger(Class clazz) {
		// do not use class for lookup, uses logger name used for LOG4J appender
		innerLogger = org.apache.log4j.Logger.getLogger(clazz.getName());
		this.loggerName = clazz.getName();
	}

	/**
	 * Uses the constant's name, so LoggerNames.AuditLogging looks up the logger AuditLogging.
	 */
	public Logger (LoggerNames loggerName) {
		innerLogger = org.apache.log4j.Logger.getLogger(loggerName.toString());
		this.loggerName = loggerName.toString();
	}


	/**
	 * This two-argument form writes only [messageId] - message; the statistics call counts the
	 * event and carries no text.
	 */
	public void fatal (Enum messageId, String message) {
		if (innerLogger.isEnabledFor(Level.FATAL)) {
			String format = format(messageId, message, null);
			innerLogger.fatal(format);
			// publish statistics
			StatisticsClient.count("Logging fatal message");
		}
	}

	public void fatal (Enum messageId, String message, Object... parameters) {
		if (innerLogger.isEnabledFor(Level.FATAL)) {
			String format = format(messageId, message, null, parameters);
			innerLogger.fatal(format);
			// publish statistics
			StatisticsClient.count("Logging fatal message");
		}
	}

	/**
	 * The exception reaches log4j as the throwable, so the layout prints its stack trace; the
	 * formatted text itself omits it.
	 */
	public void fatal (Enum messageId, String message, Throwable exception, Object... parameters) {
		if (innerLogger.isEnabledFor(Level.FATAL)) {
			String format = format(messageId, message, exception, parameters);
			innerLogger.fatal(format, exception);
			// publish statistics
			StatisticsClient.count("Logging fatal message");
		}
	}

	public void error (Enum messageId, String message) {
		if (innerLogger.isEnabledFor(Level.ERROR)) {
			String format = format(messageId, message, null);
			innerLogger.error(format);
			// publish statistics
			StatisticsClient.count("Logging error message");
		}
	}

	public void error (Enum messageId, String message, Object... parameters) {
		if (innerLogger.isEnabledFor(Level.ERROR)) {
			String format = format(messageId, message, null, parameters);
			innerLogger.error(format);
			// publish statistics
			StatisticsClient.count("Logging error message");
		}
	}

	public void error (Enum messageId, String message, Throwable exception, Object... parameters) {
		if (innerLogger.isEnabledFor(Level.ERROR)) {
			String format = format(messageId, message, exception, parameters);
			innerLogger.error(format, exception);
			// publish statistics
			StatisticsClient.count("Logging error message");
		}
	}

	public void warn (Enum messageId, String message) {
		if (innerLogger.isEnabledFor(Level.WARN)) {
			String format = format(messageId, message, null);
			innerLogger.warn(format);
			// publish statistics
			StatisticsClient.count("Logging warning message");
		}
	}

	public void warn (Enum messageId, String message, Object... parameters) {
		if (innerLogger.isEnabledFor(Level.WARN)) {
			String format = format(messageId, message, null, parameters);
			innerLogger.warn(format);
			// publish statistics
			StatisticsClient.count("Logging warning message");
		}
	}

	public void warn (Enum messageId, String message, Throwable exception, Object... parameters) {
		if (innerLogger.isEnabledFor(Level.WARN)) {
			String format = format(messageId, message, exception, parameters);
			innerLogger.warn(format, exception);
			// publish statistics
			StatisticsClient.count("Logging warning message");
		}
	}

	public void info (Enum messageId, String message) {
		if (innerLogger.isEnabledFor(Level.INFO)) {
			String format = format(messageId, message, null);
			innerLogger.info(format);
		}
	}

	public void info (Enum messageId, String message, Object... parameters) {
		if (innerLogger.isEnabledFor(Level.INFO)) {
			String format = format(messageId, message, null, parameters);
			// Passing null as the throwable means log4j prints no stack trace.
			innerLogger.info(format, null);
		}
	}

	public void info (Enum messageId, String message, Throwable exception, Object... parameters) {
		if (innerLogger.isEnabledFor(Level.INFO)) {
			String format = format(messageId, message, exception, parameters);
			innerLogger.info(format, exception);
		}
	}

	public void debug(String message) {
		if (innerLogger.isEnabledFor(Level.DEBUG)) {
			String format = format(DebugLogging.Debug, message, null);
			innerLogger.debug(format);
		}
	}

	public void debug(String message, Object... parameters) {
		if (innerLogger.isEnabledFor(Level.DEBUG)) {
			String format = format(DebugLogging.Debug, message, null, parameters);
			innerLogger.debug(format);
		}
	}

	public void debug(String message, Throwable exception, Object... parameters) {
		if (innerLogger.isEnabledFor(Level.DEBUG)) {
			String format = format(DebugLogging.Debug, message, exception, parameters);
			innerLogger.debug(format, exception);
		}
	}

	/**
	 * Index 2 of the current stack skips getStackTrace and this method, so where is the caller's
	 * frame; the caller's arguments follow as parameters.
	 */
	public void entering(Object... parameters) {
		if (innerLogger.isEnabledFor(Level.TRACE)) {
			StackTraceElement where = Thread.currentThread().getStackTrace()[2];
			String format = format(DebugLogging.Entering, where.toString(), null, parameters);
			innerLogger.trace(format);
		}
	}

	/**
	 * The returned value becomes the single parameter, for example [Returning] - caller frame ¤
	 * 42.
	 */
	public void returning (Object value) {
		if (innerLogger.isEnabledFor(Level.TRACE)) {
			StackTraceElement where = Thread.currentThread().getStackTrace()[2];
			String format = format(DebugLogging.Returning, where.toString(), null, value);
			innerLogger.trace(format);
		}
	}

	public void returning () {
		if (innerLogger.isEnabledFor(Level.TRACE)) {
			StackTraceElement where = Thread.currentThread().getStackTrace()[2];
			String format = format(DebugLogging.Returning, where.toString(), null);
			innerLogger.trace(format);
		}
	}

	public void throwing(Throwable exception) {
		if (innerLogger.isEnabledFor(Level.TRACE)) {
			StackTraceElement where = Thread.currentThread().getStackTrace()[2];
			String format = format(DebugLogging.Throwing, where.toString(), exception);
			innerLogger.trace(format, exception);
		}
	}

	public void here (Object... parameters) {
		if (innerLogger.isEnabledFor(Level.TRACE)) {
			StackTraceElement where = Thread.currentThread().getStackTrace()[2];
			String format = format(DebugLogging.Here, where.toString(), null, parameters);
			innerLogger.trace(format);
		}
	}

	/**
	 * Plain trace lines carry the id Trace, which sets them apart from the stack-frame methods.
	 */
	public void trace(String message) {
		if (innerLogger.isEnabledFor(Level.TRACE)) {
			String format = format(DebugLogging.Trace, message, null);
			innerLogger.trace(format);
		}
	}

	public void trace(String message, Object... parameters) {
		if (innerLogger.isEnabledFor(Level.TRACE)) {
			String format = format(DebugLogging.Trace, message, null, parameters);
			innerLogger.trace(format);
		}
	}

	public void trace(String message, Throwable exception, Object... parameters) {
		if (innerLogger.isEnabledFor(Level.TRACE)) {
			String format = format(DebugLogging.Trace, message, exception, parameters);
			innerLogger.trace(format, exception);
		}
	}

	/**
	 * Lets callers skip building costly debug arguments when DEBUG is off.
	 */
	public boolean isEnabledForDebug () {
		return innerLogger.isEnabledFor(Level.DEBUG);
	}

	/**
	 * Example: id InboundField, message Field value and parameters orderId and 17 give
	 * [InboundField] - Field value ¤ orderId ¤ 17. Null parameters print as null, and the
	 * exception argument never enters the text.
	 */
	private String format(Enum messageId, String message, Throwable exception, Object... parameters) {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		sb.append(messageId);
		sb.append("] - ");
		sb.append(message);
		for(Object parameter : parameters) {
			sb.append(" ¤ ");
			sb.append("" + parameter);
		}
		return sb.toString();
	}

	//////////////////////////////////////////////////////////////
	// Debug logging
	//////////////////////////////////////////////////////////////

	@SuppressWarnings("unused")
	private enum DebugLogging {
		/**
		 * Used only as message ids by the debug, trace and stack-frame methods.
		 */
		Debug, Trace, Entering, Returning, Throwing, Here
	}
}
