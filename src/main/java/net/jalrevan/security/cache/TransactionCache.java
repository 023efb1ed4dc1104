/*
 * Keeps named key/value caches per thread between startCaching and stopCaching. startCaching puts
 * a fresh map from cache name to TransactionCache into a ThreadLocal, and the static get, put,
 * contains and resetCache calls find or lazily create the named cache in the calling thread's map.
 * While caching is off, these calls do nothing and return null or false. Each named cache holds
 * its values through SoftReference, so entries can disappear under memory pressure, and it counts
 * hits, misses and updates for toString.
 */
package net.jalrevan.security.cache;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TransactionCache {
    private static ThreadLocal transactionCache = new ThreadLocal();

    /**
     * Replaces any map this thread already had, dropping all of its named caches and counters.
     */
    public static void startCaching() {
        transactionCache.set(new HashMap());
    }

    public static String getCacheState() {
        Map allCaches = (Map) transactionCache.get();

        if (allCaches == null) {
            return "Cache not enabled";
        }

        StringBuffer buffer = new StringBuffer();
        Iterator ite = allCaches.values().iterator();

        while (ite.hasNext()) {
            TransactionCache cache = (TransactionCache) ite.next();

            buffer.append(cache.toString());
            buffer.append("\n");
        }

        return buffer.toString();
    }

    public static void stopCaching() {
        transactionCache.set(null);
    }

    public static Object get(String cacheName, String key) {
        Map allCaches = (Map) transactionCache.get();

        if (allCaches == null) {
            return null;
        }

        // Even a lookup creates the named cache when it is absent, so a get or contains call alone
        // adds an empty cache that getCacheState will then list.
        TransactionCache cache = getCache(allCaches, cacheName);

        return cache.get(key);
    }

    public static void put(String cacheName, String key, Object value) {
        Map allCaches = (Map) transactionCache.get();

        if (allCaches == null) {
            return;
        }

        TransactionCache cache = getCache(allCaches, cacheName);

        cache.put(key, value);
    }

    public static boolean contains(String cacheName, String key) {
        Map allCaches = (Map) transactionCache.get();

        if (allCaches == null) {
            return false;
        }

        TransactionCache cache = getCache(allCaches, cacheName);

        return cache.containsKey(key);
    }

    public static void resetCache(String cacheName) {
        Map allCaches = (Map) transactionCache.get();

        if (allCaches == null) {
            return;
        }

        TransactionCache cache = getCache(allCaches, cacheName);

        cache.clear();
    }

    private static TransactionCache getCache(Map allCaches, String name) {
        TransactionCache result = (TransactionCache) allCaches.get(name);

        if (result == null) {
            result = new TransactionCache(name);
            allCaches.put(name, result);
        }

        return result;
    }

    private Map cacheMap = new HashMap(); // The mappings!
    private String name;
    private long cacheMissGarbageCollection = 0;
    private long cacheMiss = 0;
    private long cacheHit = 0;
    private long cacheUpdates = 0;

    private TransactionCache(String name) {
        this.name = name;
    }

    /**
     * Returns null on three paths: no entry (counted as cacheMiss), a value the collector has
     * already cleared (entry removed, counted as cacheMissGarbageCollection), or a failed clone.
     */
    private Object get(String key) {
        SoftReference reference = (SoftReference) cacheMap.get(key);

        if (reference == null) {
            cacheMiss++;

            return null;
        }

        Object result = reference.get();

        if (result == null) { // The value has been garbage collected
            cacheMissGarbageCollection++;
            cacheMap.remove(key);

            return null;
        }

        cacheHit++;

        // A Cloneable value is returned as a copy made through its public clone method, found by
        // reflection. Object's own clone is protected, so a class without a public clone makes
        // getMethod throw; the entry is then removed and null returned, after cacheHit has already
        // been counted.
        if (result instanceof Cloneable) {
            try {
                Method cloneMethod = result.getClass().getMethod("clone");
                return cloneMethod.invoke(result);
            } catch (Exception e) {
                cacheMap.remove(key);

                return null;
            }
        } else {
            // Not cloneable, so return the cached instance itself
            return result;
        }
    }

    /**
     * A null value removes the key instead of storing it; cacheUpdates grows in both cases.
     */
    private void put(String key, Object value) {
        if (value != null) {
            SoftReference reference = new SoftReference(value);

            cacheMap.put(key, reference);
        } else {
            cacheMap.remove(key);
        }

        cacheUpdates++;
    }

    /**
     * Also reports keys whose soft reference has already been cleared, so true here does not
     * guarantee that get returns a value.
     */
    private boolean containsKey(String key) {
        return cacheMap.containsKey(key);
    }

    /**
     * Empties the mappings but keeps the hit, miss and update counters.
     */
    private void clear() {
        cacheMap.clear();
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("TransactionCache[");
        buffer.append("name=").append(name);
        buffer.append("  size=").append(cacheMap.size());
        buffer.append("  cacheUpdates=").append(cacheUpdates);
        buffer.append("  cacheHit=").append(cacheHit);
        buffer.append("  cacheMiss=").append(cacheMiss);
        buffer.append("  cacheMissGarbageCollection=").append(cacheMissGarbageCollection);
        buffer.append("]");

        return buffer.toString();
    }
}
