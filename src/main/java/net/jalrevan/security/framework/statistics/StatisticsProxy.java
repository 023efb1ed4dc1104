package net.jalrevan.security.framework.statistics;

import dk.melnovex.statistics.Statistics;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.jalrevan.security.framework.logging.Logger;

/**
 * Dynamic proxy generator that creates a proxy recording call statistics for the wrapped object.
 * <p/>
 */
public final class StatisticsProxy {
    private static Logger logger = new Logger(StatisticsProxy.class.getName());

    /**
     * Private constructor.
     */
    private StatisticsProxy() {

    }

    /**
     * Gets a new proxy instance using the specified statistics object.
     *
     * @param <T>
     *            The type of object wrapped by the dynamic proxy.
     * @param statistics
     *            The Statistics object to use. Can be null. See {@link StatisticsInvocationHandler#StatisticsInvocationHandler(Statistics, Object, String)}.
     * @param target
     *            Instance of object to wrap the statistics around.
     * @param logPrefix
     *            The prefix to use for log messages/statistics operation logging.
     * @return The new proxy.
     *
     * @throws NullPointerException
     *             If the argument target is null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T newProxyInstance(Statistics statistics, Object target, String logPrefix) {
        // A null target throws NullPointerException here.
        ClassLoader loader = target.getClass().getClassLoader();
        // Interfaces declared on the target's class and on all of its superclasses are used.
        Class<?>[] interfaces = getAllInterfaces(target.getClass());

        InvocationHandler invocationHandler = new StatisticsInvocationHandler(statistics, target, logPrefix);

        logger.debug("Returning new proxy for", target, interfaces);

        // The unchecked cast to T is checked only where the caller assigns the result. A T the
        // proxy does not implement fails there with ClassCastException.
        return (T) Proxy.newProxyInstance(loader, interfaces, invocationHandler);
    }

    private static Class<?>[] getAllInterfaces(Class<?> type) {
        Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Collections.addAll(interfaces, c.getInterfaces());
        }
        return interfaces.toArray(new Class<?>[interfaces.size()]);
    }
}
