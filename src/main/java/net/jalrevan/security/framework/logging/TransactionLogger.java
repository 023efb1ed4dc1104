/*
 * Writes entry, exit and exception lines for transactions at info level, but only while
 * logger.inputoutput.enabled is true. The flag is read again on every call and defaults to false.
 */
package net.jalrevan.security.framework.logging;

import net.jalrevan.security.framework.configuration.BooleanConfigurationParameter;
import net.jalrevan.security.framework.configuration.ConfigurationParameterBuilder;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class TransactionLogger {

	private String loggerName = null;
	private Logger logger = null;

	private static final BooleanConfigurationParameter inputOutputloggerEnabled = ConfigurationParameterBuilder.getBooleanConfigurationParameter(
			"logger.inputoutput.enabled", Boolean.FALSE);

	public TransactionLogger(String loggerName) {
		this.loggerName = loggerName;
		logger = new Logger(this.loggerName);
	}

	/**
	 * Each non-null parameter is appended with a trailing semicolon; a line reads, for example,
	 * [Interceptor] - Tx :42:: Entering : save  Input : followed by the built string.
	 */
	public void before(Long transactionId, String methodName, Object[] parameters) {
		boolean isloggerEnabled = inputOutputloggerEnabled.get().booleanValue();
		if (isloggerEnabled) {
			ToStringBuilder inputParams = new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE);
			for (Object parameter : parameters) {
				if (parameter != null) {
					inputParams.append(parameter.toString() + ";");
				}
			}
			logger.info(LoggerNames.Interceptor, "Tx :" + transactionId + ":: Entering : " + methodName + "  Input : " + inputParams);
		}
	}

	/**
	 * A null result prints as empty output.
	 */
	public void after(Long transactionId, String methodName, Object result) {
		boolean isloggerEnabled = inputOutputloggerEnabled.get().booleanValue();
		if (isloggerEnabled) {
			logger.info(LoggerNames.Interceptor, "Tx :" + transactionId + ":: Exiting : " + methodName + "  Output : " + ((result == null) ? "" : result));
		}
	}

	/**
	 * Exceptions are also written at info level and carry only their message; a null exception
	 * gives an empty message.
	 */
	public void error(Long transactionId, String methodName, Exception exc) {
		boolean isloggerEnabled = inputOutputloggerEnabled.get().booleanValue();
		if (isloggerEnabled) {
			logger.info(LoggerNames.Interceptor,
					"Tx :" + transactionId + ":: Exception Occurred : " + methodName + "  Exception Message : " + ((exc == null) ? "" : exc.getMessage()));
		}
	}

}
