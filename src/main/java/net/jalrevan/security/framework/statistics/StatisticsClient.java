package net.jalrevan.security.framework.statistics;

import dk.melnovex.managed.service.client.ManagedService;
import dk.melnovex.security.passticket.Agent;
import dk.melnovex.security.passticket.IPTServer;
import dk.melnovex.statistics.Statistics;

/**
 * Statistics client used to publish statistics.
 *
 */
public class StatisticsClient {
    /**
     * Private constructor.
     */
    private StatisticsClient() {

    }

    /**
     * Adds metric value 1.
     *
     * @param metricName
     *            Name of the metric.
     */
    public static void count(String metricName) {
        // When no Statistics object is found, the metric is dropped without notice.
        Statistics stats = getStatistics();

        if (stats != null) {
            // Counts are recorded as timer samples of value 1.
            stats.getTimer(metricName).add(1);
        }
    }

    /**
     * Adds the metric value for the specified metric.
     *
     * @param metricName
     *            Name of the metric.
     * @param metricValue
     *            Value to be aded.
     */
    public static void measure(String metricName, long metricValue) {
        Statistics stats = getStatistics();

        if (stats != null) {
            stats.getTimer(metricName).add(metricValue);
        }
    }

    /**
     * Add the metric value to the "metricName + ' - failed'" if the operation failed, else it will add it to metric name
     */
    public static void measureOperation(String metricName, long metricValue, boolean failed) {
        if (failed) {
            // For example, a failed "login" is recorded under "login - failed".
            measure(metricName + " - failed", metricValue);
        } else {
            measure(metricName, metricValue);
        }

    }

    /**
     * Gets the statistics object for the current thread. If it has not configured for this thread, it will try default from the Agent.
     *
     * @return The statistics object or null if it cannot be found in the thread local or from the Agent.
     */
    private static Statistics getStatistics() {
        // The thread-local object takes precedence. The Agent is consulted only when the thread
        // has none.
        Statistics stats = ManagedService.statsThreadLocal.get();

        if (stats == null) {
            IPTServer agent = Agent.getInstanceNoCreate();

            if (agent != null) {
                stats = agent.getStatistics();
            }
        }

        return stats;
    }
}
