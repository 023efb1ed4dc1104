/*
 * Purges an LruCache on each scheduled run and reports its fill level to StatisticsClient before
 * and after the purge. Expired entries go first, by forced timeout and then by idle timeout.
 * Entries read rarely are dropped only if the cache is still over its configured size.
 */
package dk.melnovex.caching.lru;

import net.jalrevan.security.framework.concurrent.ScheduledTask;
import net.jalrevan.security.framework.logging.Logger;
import net.jalrevan.security.framework.logging.LoggerNames;
import net.jalrevan.security.framework.statistics.StatisticsClient;

public class CacheFlusherTask extends ScheduledTask
{
    Logger logger = new Logger(LoggerNames.LruCache);
    private final LruCache owner;
    private final String cacheName;

    public CacheFlusherTask(String cacheName, LruCache owner)
    {
        super("Cache flusher:" + cacheName);
        this.owner = owner;
        this.cacheName = cacheName;
    }

    protected void performTask()
    {
        long size = owner.size();
        long max = owner.getCacheSize();
        // Percent of the configured maximum, truncated to a whole number: 2500 entries of 10000
        // gives 25.
        long percent = size * 100 / max;

        StatisticsClient.measure("LruCache " + cacheName + ": Size", size);
        StatisticsClient.measure("LruCache " + cacheName + ": % of max size", percent);
        owner.removeForceTimedOut();
        owner.removeTimedOut();
        // Checked after both timeout passes, so rarely read entries are dropped only if expiry
        // alone left the cache too big.
        if (owner.size() > owner.getCacheSize())
        {
            owner.removeAccessedOnlyOnce();
        }
        size = owner.size();
        percent = size * 100 / max;
        StatisticsClient.measure("LruCache " + cacheName + ": Size", size);
        StatisticsClient.measure("LruCache " + cacheName + ": % of max size", percent);
    }

    public String toString()
    {
        return "CacheFLusher Task for " + cacheName + " (#" + id + ") invoked " + invocations.get();
    }
}
