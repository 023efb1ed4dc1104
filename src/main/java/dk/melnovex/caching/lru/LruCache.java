package dk.melnovex.caching.lru;

import dk.melnovex.managed.service.client.ManagedService;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jalrevan.security.framework.concurrent.Executors;
import net.jalrevan.security.framework.configuration.BooleanConfigurationParameter;
import net.jalrevan.security.framework.configuration.ConfigurationParameterBuilder;
import net.jalrevan.security.framework.configuration.ConfigurationRegistry;
import net.jalrevan.security.framework.configuration.Duration;
import net.jalrevan.security.framework.configuration.IntegerConfigurationParameter;
import net.jalrevan.security.framework.configuration.TimeUnitConfigurationParameter;
import net.jalrevan.security.framework.logging.Logger;
import net.jalrevan.security.framework.logging.LoggerNames;

/**
 * This class implements an LRU cache.
 *
 * Its purpose is to store data close in time to when it is needed
 * and delete as soon as possible to maximize otherwise used
 * resources
 */
public class LruCache<K, V>
{
    private static final Logger logger = new Logger(LoggerNames.LruCache);
    private static final long serialVersionUID = 38487758348858734L;

    /**
     * ConcurrentHashMap views are weakly consistent, so the purge loops can remove entries while
     * iterating without ConcurrentModificationException.
     */
    private final ConcurrentMap<K, CacheEntry<K, V>> innerCache = new ConcurrentHashMap<K, CacheEntry<K, V>>();
    /**
     * Each notify loop iterates a snapshot, so listeners added or removed during a notification
     * take effect from the next one.
     */
    private final CopyOnWriteArrayList<CacheListener> listeners = new CopyOnWriteArrayList<CacheListener>();
    private final TimeUnitConfigurationParameter purgeIntervalCP;
    private final IntegerConfigurationParameter cacheSizeCP;
    private final TimeUnitConfigurationParameter timeoutCP;
    private final TimeUnitConfigurationParameter forcedTimeoutCP;
    private final BooleanConfigurationParameter cacheEnabledCP;
    private LruCacheObjectGetter<K, V> fetcher;
    private String name;
    /**
     * Volatile because it is replaced by the configuration listener and cleared by stop() on other
     * threads.
     */
    private volatile ScheduledFuture purgeTask;
    private volatile boolean stopped;

    public LruCache(String name)
    {
        this(null, name);
    }

    /**
     * Creates a new LruCache with the given fetcher and name.
     * <p/>
     * This method sets up a cache flushing task on the scheduled tasks pool
     * that purges timed out and rarely used entries at the interval given by
     * the purge interval configuration parameter.
     *
     * @param fetcher a LruCacheObjectGetter used to fetch objects not found in the cache.
     * @param name    The name of this LRU Cache.
     */

    public LruCache(LruCacheObjectGetter<K, V> fetcher, String name)
    {
        this.fetcher = fetcher;
        this.name = name;

        // Length and unit are handed to the scheduler together, so the interval keeps whatever
        // unit the parameter reports.
        purgeIntervalCP = ConfigurationParameterBuilder.getTimeUnitConfigurationParameter(
                "lrucache." + name + ".purgeinterval",
                TimeUnit.SECONDS,
                new Duration(1, TimeUnit.MINUTES));

        // Default 10000 entries, range 0 to Integer.MAX_VALUE. This is checked only by the
        // flusher, never on store.
        cacheSizeCP = ConfigurationParameterBuilder.getIntegerConfigurationParameter(
                "lrucache." + name + ".cachesize",
                10000, 0, Integer.MAX_VALUE);

        // Read as milliseconds and compared with System.currentTimeMillis() differences. A value
        // of 0 or less disables the matching sweep.
        timeoutCP = ConfigurationParameterBuilder.getTimeUnitConfigurationParameter(
                "lrucache." + name + ".timeout",
                TimeUnit.MILLISECONDS,
                new Duration(5, TimeUnit.MINUTES));

        forcedTimeoutCP = ConfigurationParameterBuilder.getTimeUnitConfigurationParameter(
                "lrucache." + name + ".forcedtimeout",
                TimeUnit.MILLISECONDS,
                new Duration(5, TimeUnit.MINUTES));


        cacheEnabledCP = ConfigurationParameterBuilder.getBooleanConfigurationParameter(
                "lrucache." + name + ".enabled",
                true);

        CacheFlusherTask cacheFlusher = new CacheFlusherTask(name, this);
        // Scheduled whatever the enabled flag says. Later, the configuration listener reschedules
        // only while enabled.
        purgeTask = Executors.getScheduledTasksPool(ManagedService.getContainingServiceName())
                .scheduleWithFixedDelays(cacheFlusher,
                        purgeIntervalCP.get().getLength(),
                        purgeIntervalCP.get().getLength(),
                        purgeIntervalCP.get().getUnit()
                );
        logger.info(LogMessageId.TaskScheduled, "Purge task has been scheduled", name, cacheFlusher.getId());

        // Only interval and enabled changes need a listener. Size and timeouts are read through
        // get() at each use.
        ConfigurationRegistry.getInstance().registerNotificationListener(new NotificationListener(),
                purgeIntervalCP, cacheEnabledCP);
    }

    /**
     * explicitly removes an object from the cache
     * @param key the key of the object to remove
     * @return the object that is removed, or null if object doesn't exists
     */
    public V remove(K key)
    {
        CacheEntry<K, V> cacheEntry = innerCache.get(key);
        if (cacheEntry != null)
        {
            // Listeners are told before the entry leaves the map here.
            notifyRemoved(cacheEntry.getKey(), cacheEntry.getObject(), CacheListener.REASON_MANUAL_REMOVE);
        }
        innerCache.remove(key);
        return cacheEntry != null ? cacheEntry.getObject() : null;
    }

    /**
     * Gets an object from the cache.
     * <p/>
     * The object is stored in the cache when it is not found with the associated key
     * and the object returned from the fetcher is not null.
     * The key must properly implement the hashcode and equals methods
     *
     * @param key The key for the cached object
     * @return Returns the object found or the object returned from the fetcher
     */
    public V get(K key)
            throws InvocationTargetException
    {
        CacheEntry<K, V> ce = innerCache.get(key);
        // Without a fetcher, a miss only notifies and returns null.
        if (ce == null && fetcher == null)
        {
            notifyMiss(key);
            return null;
        }
        else if (ce == null && fetcher != null)
        {
            notifyMiss(key);
            try
            {
                // Concurrent misses on one key may each call the fetcher; the last store wins. A
                // null result is returned but not cached, so the next get fetches again.
                V obj = fetcher.getObject(key);
                if (obj != null)
                {
                    store(key, obj);
                }
                return obj;
            }
            catch (Throwable t)
            {
                // Unchecked throwables pass through unchanged; only checked exceptions are
                // wrapped.
                if (t instanceof RuntimeException) throw (RuntimeException) t;
                if (t instanceof Error) throw (Error) t;

                throw new InvocationTargetException(t);
            }
        }
        else
        {
            notifyHit(key);
            return ce.getObject();
        }
    }

    /**
     * Adds a CacheListener to this cache
     *
     * @param listener the CacheListener to add
     */
    synchronized void addListener(CacheListener listener)
    {
        // Null is ignored. Adding the same listener twice makes it notified twice, and
        // removeListener drops one occurrence.
        if (listener != null)
        {
            listeners.add(listener);
        }
    }

    synchronized void removeListener(CacheListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Clears the content of the LruCache
     */
    public synchronized void clear()
    {
        // Listeners get the map's live values view, not a copy, and it is emptied right after the
        // callback.
        notifyFlush(innerCache.values());
        innerCache.clear();
    }

    /**
     * Return all objects in the cache
     *
     * @return the objects in the cache - an empty array if no objects are present
     */
    public synchronized Object[] getAllObjects()
    {
        List<V> list = new ArrayList<V>();

        for (CacheEntry<K, V> cacheEntry : innerCache.values())
        {
            list.add(cacheEntry.getObject());
        }
        // A snapshot array; it is empty when the cache is empty.
        return list.toArray(new Object[list.size()]);
    }

    /**
     * Adds an object to the cache
     */
    public void put(K key, V obj)
    {
        // Ignored while the cache is disabled.
        store(key, obj);
    }

    public int size()
    {
        return innerCache.size();
    }

    /**
     * removes the objects just accessed once
     */
    void removeAccessedOnlyOnce()
    {
        for (CacheEntry<K, V> cacheEntry : innerCache.values())
        {
            // Entries with an access count of 2 or less are removed, not only those at 1.
            if (cacheEntry.getCountAccess() <= 2)
            {
                K key = cacheEntry.getKey();
                V object = cacheEntry.getObject();
                innerCache.remove(key);
                notifyRemoved(key, object, CacheListener.REASON_REMOVED_ONLY_ONCE);
            }
        }
    }

    void removeForceTimedOut()
    {
        // never remove if forcedTimeout <= 0
        if (getForceTimeout() <= 0)
        {
            return;
        }
        long currentTime = System.currentTimeMillis();
        for (CacheEntry<K, V> cacheEntry : innerCache.values())
        {
            // Age is counted from creation, so entries go even if used often. With 300000 ms, an
            // entry created 300001 ms ago is removed.
            if (currentTime - cacheEntry.getCreatedTimestamp() > getForceTimeout())
            {
                K key = cacheEntry.getKey();
                V object = cacheEntry.getObject();
                innerCache.remove(key);
                notifyRemoved(key, object, CacheListener.REASON_FORCE_TIMEOUT);
            }
        }
    }

    /**
     * remove all objects that has not been used within the timeout
     * Note that the well-being of garbage collecting depends on the
     * value of the timeout.
     */
    void removeTimedOut()
    {
        long currentTime = System.currentTimeMillis();
        // never remove if timeout <= 0
        if (getTimeout() <= 0)
        {
            return;
        }
        for (CacheEntry<K, V> cacheEntry : innerCache.values())
        {
            // Idle time is counted from the last access, not creation.
            if (currentTime - cacheEntry.getLastAccessTimestamp() > getTimeout())
            {
                K key = cacheEntry.getKey();
                V object = cacheEntry.getObject();
                innerCache.remove(key);
                notifyRemoved(key, object, CacheListener.REASON_TIMEOUT);
            }
        }
    }

    /**
     * Stores the object into this cache with the supplied key.
     *
     * @param key the key of the object
     * @param obj the object to store
     */

    private void store(K key, V obj)
    {
        if (cacheEnabledCP.get().booleanValue())
        {
            // Listeners are told before the put. Replacing an existing key gives no removed
            // notification for the old entry.
            notifyAdded(key, obj);
            CacheEntry<K, V> ce = new CacheEntry<K, V>(key, obj);
            innerCache.put(key, ce);
        }
    }

    private void notifyMiss(K key)
    {
        for (CacheListener listener : listeners)
        {
            listener.miss(key);
        }
    }

    private void notifyAdded(K key, Object object)
    {
        for (CacheListener listener : listeners)
        {
            listener.added(key, object);
        }
    }

    private void notifyRemoved(K key, Object object, int reason)
    {
        for (CacheListener listener : listeners)
        {
            listener.removed(key, object, reason);
        }
    }

    private void notifyHit(K key)
    {
        for (CacheListener listener : listeners)
        {
            listener.hit(key);
        }
    }

    private void notifyFlush(Collection collection)
    {
        for (CacheListener listener : listeners)
        {
            listener.flushed(collection);
        }
    }

    long getCacheSize()
    {
        return cacheSizeCP.get();
    }

    long getForceTimeout()
    {
        return forcedTimeoutCP.get().getLength();
    }

    long getPurgeInterval()
    {
        return purgeIntervalCP.get().getLength();
    }

    private long getTimeout()
    {
        return timeoutCP.get().getLength();
    }

    private class NotificationListener implements Runnable
    {
        public void run()
        {
            // Disabling empties the cache first. After that, store ignores new objects.
            if (!cacheEnabledCP.get())
            {
                clear();
            }
            if (purgeTask != null)
            {
                // cancel(false) lets a flush already running finish.
                purgeTask.cancel(false);
                logger.info(LogMessageId.TaskCancelled, "Purge task has been cancelled", name);
            }
            // The task is rescheduled only while enabled and not stopped, so a disabled or stopped
            // cache has no purge task.
            if (cacheEnabledCP.get() && !stopped)
            {
                CacheFlusherTask cacheFlusher = new CacheFlusherTask(name, LruCache.this);
                purgeTask = Executors.getScheduledTasksPool(ManagedService.getContainingServiceName())
                        .scheduleWithFixedDelays(cacheFlusher,
                                purgeIntervalCP.get().getLength(),
                                purgeIntervalCP.get().getLength(),
                                purgeIntervalCP.get().getUnit()
                        );
                logger.info(LogMessageId.TaskScheduled, "Purge task has been rescheduled", name, cacheFlusher.getId());
            }
        }
    }

    public Set<K> keys()
    {
        // Live view of the keys. Removing through it evicts entries without any listener
        // notification.
        return innerCache.keySet();
    }

    void stop()
    {
        // The configuration listener stays registered, but schedules no new purge task once
        // stopped.
        stopped = true;
        if (purgeTask != null)
        {
            purgeTask.cancel(false);
            purgeTask = null;
        }
    }
}
