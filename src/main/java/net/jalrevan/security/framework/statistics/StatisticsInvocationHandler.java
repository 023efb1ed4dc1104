package net.jalrevan.security.framework.statistics;

import dk.melnovex.managed.service.client.ManagedService;
import dk.melnovex.statistics.Statistics;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.jalrevan.security.framework.logging.Logger;

/**
 * Invocation handler for statistics proxies.
 * 
 * 
 */
public class StatisticsInvocationHandler implements InvocationHandler {
    private static Logger logger = new Logger(StatisticsInvocationHandler.class.getName());

    private Statistics statistics;
    private Object target;
    private String logPrefix;

    /**
     * Parametrized constructor.<br/>
     * The properties used from statistics Will be {@link Statistics#getTimer(String)}.<br/>
     * The names used for the properties are logPrefix.methodName.<br/>
     * Note that having a null statistics object is supported, however, in this case the invoke method will first check the thread local, and if no object can be found, no
     * statistics will be recorded. This check is done per call. An info message will be logged if a statistics object cannot be found.
     * 
     * @param statistics
     *            The Statistics object to use. Can be null as described above.
     * @param target
     *            Instance of object to wrap the statistics around.
     * @param logPrefix
     *            The prefix to use for log messages and for statistics property names. Will be prepended to the actual method name.
     */
    public StatisticsInvocationHandler(Statistics statistics, Object target, String logPrefix) {
        this.statistics = statistics;
        this.target = target;
        this.logPrefix = logPrefix;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        boolean failure = false;
        long startTime = System.currentTimeMillis();
        long timeUsed = 0;

        try {
            // This is set on every call so that interface methods the handler could not otherwise
            // reach can still be invoked on the target.
            method.setAccessible(true);
            Object result = method.invoke(target, args);

            // Success time is taken here. Failure time is taken in the finally block, so both
            // cover only the reflective call.
            timeUsed = System.currentTimeMillis() - startTime;

            return result;
        } catch (InvocationTargetException e) {
            failure = true;
            throw e.getTargetException();
        } catch (Exception e) {
            // This exception would be thrown in case it is not possible to execute the
            // method, e.g. because it is not accessible.
            failure = true;
            throw new RuntimeException("unexpected invocation exception: " + e.getMessage(), e);
        } finally {
            if (failure) {
                timeUsed = System.currentTimeMillis() - startTime;
            }

            // Runs for success and both failure paths. An exception thrown by recording replaces
            // the call's own result or exception.
            recordStatistics(method, failure, timeUsed);
        }
    }

    /**
     * Adds statistics for the method call.
     * 
     * @param method
     *            The method that was executed. Used for the name of the statistics record.
     * @param failure
     *            True if the method failed, false otherwise. Used to add "- failed" to the name of the statistics record.
     * @param timeUsed
     *            The time (in milliseconds) that the method executed.
     * 
     * @see #logPrefix
     */
    private void recordStatistics(Method method, boolean failure, long timeUsed) {
        // The constructor's Statistics wins, and the thread-local is checked on each call. Unlike
        // StatisticsClient, there is no fallback to the Agent.
        Statistics statsToUse = statistics;

        if (statsToUse == null) {
            statsToUse = ManagedService.statsThreadLocal.get();
        }

        if (statsToUse == null) {
            // Logged at info level on every call made without a statistics object.
            logger.info(LogMessageId.NoStatisticsObject, "No statistics object availalbe for", logPrefix + "." + method.getName());
            return;
        }

        // For example, prefix "ldap" and a failing method "search" give the timer "ldap.search -
        // failed".
        statsToUse.getTimer(logPrefix + "." + method.getName() + (failure ? " - failed" : "")).add(timeUsed);
    }
}
