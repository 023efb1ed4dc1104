/*
 * Static front end to log4j. Each public method first checks a process-wide on/off switch, then
 * looks up the log4j logger by name and passes the call to a private formatter of the same level.
 * The formatter builds "[errCode] - message" and then calls log4j with or without the throwable.
 * For fatal and error, a non-null description is appended in parentheses. Fatal, error and warn
 * also call StatisticsClient.count with a fixed label after logging, while info and debug do not.
 * The switch is read from the enable.logging system property when the class loads, and setEnabled
 * can change it later.
 */
package dk.melnovex.log;

/**
 * 
 * 
 * This class encapsulates log4j and can be used in all code, if its not possible to use it (for development, or any other unforeseen issue) it can be disabled with a system property: -Denable.logging=false
 * 
 * 
 * Note, that "logger" describes where a log message originates.
 * 
 * 
 * "errcode", only used to define a category of incidents.
 * 
 * 
 * 
 */
@Deprecated
public final class Logger
{
	/**
	 * The static block below replaces this initial value. While it is false, every public method
	 * returns without touching log4j, and isInfoEnabled and isDebugEnabled return false.
	 */
	private static boolean isEnabled = true;

	static
	{
		// getProperty falls back to "true" when the property is unset, so logging is on by
		// default. Only a case-insensitive "true" enables it: "TRUE" keeps it on, while "no" or an
		// empty value turns it off.
		isEnabled = System.getProperty("enable.logging", "true").equalsIgnoreCase("true");
	}

	public static void setEnabled(final boolean enable)
	{
		// This takes effect on the next logging call, since every public method reads the field
		// afresh.
		isEnabled = enable;
	}

	public static boolean isEnabled()
	{
		return isEnabled;
	}

	public static void fatal(final String loggerName, final String errCode, final String description, final String message)
	{
		if (isEnabled)
		{
			final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(loggerName);
			// Passing a null throwable makes the formatter choose the single-argument log4j call.
			fatal(logger, errCode, description, message, null);
		}
	}

	public static void fatal(final String loggerName, final String errCode, final String description, final String message, final Throwable t)
	{
		if (isEnabled)
		{
			final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(loggerName);
			fatal(logger, errCode, description, message, t);
		}
	}

	private static void fatal(final org.apache.log4j.Logger log, final String errCode, final String description, final String msg, final Throwable t)
	{
		// Worked example: errCode "E1", msg "boom" and description "disk" give "[E1] - boom -
		// (disk)". A null errCode or msg is appended by StringBuffer as the text "null".
		final StringBuffer sb = new StringBuffer();
		sb.append('[');
		sb.append(errCode);
		sb.append("] - ");
		sb.append(msg);

		if (description != null)
		{
			sb.append(" - (");
			sb.append(description);
			sb.append(')');
		}

		if (t == null)
		{
			log.fatal(sb.toString());
		}
		else
		{
			log.fatal(sb.toString(), t);
		}
		// This is reached only through the guarded public overloads, so the count is skipped when
		// the switch is off. It still runs whatever log level log4j is set to.
		net.jalrevan.security.framework.statistics.StatisticsClient.count("Logging fatal message");

	}

	public static void error(final String loggerName, final String errCode, final String description, final String message)
	{
		if (isEnabled)
		{
			final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(loggerName);
			error(logger, errCode, description, message, null);
		}
	}

	public static void error(final String loggerName, final String errCode, final String description, final String message, final Throwable t)
	{
		if (isEnabled)
		{
			final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(loggerName);
			error(logger, errCode, description, message, t);
		}
	}

	/**
	 * This builds the same layout as fatal, with the parenthesised description added only when it
	 * is non-null.
	 */
	private static void error(final org.apache.log4j.Logger log, final String errCode, final String description, final String msg, final Throwable t)
	{
		final StringBuffer sb = new StringBuffer();
		sb.append('[');
		sb.append(errCode);
		sb.append("] - ");
		sb.append(msg);

		if (description != null)
		{
			sb.append(" - (");
			sb.append(description);
			sb.append(')');
		}

		if (t == null)
		{
			log.error(sb.toString());
		}
		else
		{
			log.error(sb.toString(), t);
		}

		net.jalrevan.security.framework.statistics.StatisticsClient.count("Logging error message");
	}

	public static void warn(final String loggerName, final String errCode, final String message)
	{
		if (isEnabled)
		{
			final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(loggerName);
			warn(logger, errCode, message, null);
		}
	}

	public static void warn(final String loggerName, final String errCode, final String message, final Throwable t)
	{
		if (isEnabled)
		{
			final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(loggerName);
			warn(logger, errCode, message, t);
		}
	}

	/**
	 * Warn takes no description, so the text is only "[errCode] - msg", e.g. "[W7] - slow".
	 */
	private static void warn(final org.apache.log4j.Logger log, final String errCode, final String msg, final Throwable t)
	{
		final StringBuffer sb = new StringBuffer();
		sb.append('[');
		sb.append(errCode);
		sb.append("] - ");
		sb.append(msg);
		if (t == null)
			log.warn(sb.toString());
		else
			log.warn(sb.toString(), t);

		net.jalrevan.security.framework.statistics.StatisticsClient.count("Logging warning message");

	}

	/**
	 * Callers can test this before building a costly message. It is always false while the switch
	 * is off, whatever log4j's level is.
	 */
	public static boolean isInfoEnabled(final String loggerName)
	{
		if (isEnabled)
		{
			final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(loggerName);
			return logger.isInfoEnabled();
		}
		else
			return false;
	}

	public static void info(final String loggerName, final String errCode, final String msg)
	{
		if (isEnabled)
		{
			final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(loggerName);
			info(logger, errCode, msg, null);
		}
	}

	public static void infoWithStackTrace(final String loggerName, final String errCode, final String msg)
	{
		if (isEnabled)
		{
			final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(loggerName);
			// The caller's frames are appended to the message body, so they are logged at info
			// level as text rather than as a throwable.
			info(logger, errCode, msg + "\nStack trace of calling thread: \n" + getStackTrace(), null);
		}
	}

	private static String getStackTrace()
	{
		Exception e = new Exception();
		StringBuffer sb = new StringBuffer();
		StackTraceElement[] stackTraceElements = e.getStackTrace();

		// Starting at index 2 skips frame 0 (this method) and frame 1 (infoWithStackTrace), so the
		// first line printed is the code that called infoWithStackTrace. Each frame is written as
		// a tab, "at ", the frame and a newline.
		for (int i = 2; i < stackTraceElements.length; i++)
		{
			sb.append("\tat " + stackTraceElements[i]).append("\n");
		}

		return sb.toString();
	}

	public static void info(final String loggerName, final String errCode, final String msg, final Throwable t)
	{
		if (isEnabled)
		{
			final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(loggerName);
			info(logger, errCode, msg, t);
		}
	}

	/**
	 * Unlike fatal, error and warn, info messages are not passed to StatisticsClient.count.
	 */
	private static void info(final org.apache.log4j.Logger log, final String errCode, final String msg, final Throwable t)
	{
		final StringBuffer sb = new StringBuffer();
		sb.append('[');
		sb.append(errCode);
		sb.append("] - ");
		sb.append(msg);
		if (t == null)
			log.info(sb.toString());
		else
			log.info(sb.toString(), t);
	}

	public static boolean isDebugEnabled(final String loggerName)
	{
		if (isEnabled)
		{
			final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(loggerName);
			return logger.isDebugEnabled();
		}
		else
			return false;
	}

	public static void debug(final String loggerName, final String errCode, final String msg)
	{
		if (isEnabled)
		{
			final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(loggerName);
			debug(logger, errCode, msg, null);
		}
	}

	public static void debug(final String loggerName, final String errCode, final String msg, final Throwable t)
	{
		if (isEnabled)
		{
			final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(loggerName);
			debug(logger, errCode, msg, t);
		}
	}

	/**
	 * Debug uses the same "[errCode] - msg" text as info and is likewise not counted.
	 */
	private static void debug(final org.apache.log4j.Logger log, final String errCode, final String msg, final Throwable t)
	{
		final StringBuffer sb = new StringBuffer();
		sb.append('[');
		sb.append(errCode);
		sb.append("] - ");
		sb.append(msg);
		if (t == null)
			log.debug(sb.toString());
		else
			log.debug(sb.toString(), t);
	}

}
