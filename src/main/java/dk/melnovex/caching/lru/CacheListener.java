package dk.melnovex.caching.lru;

import java.util.Collection;

public interface CacheListener
{
    /**
     * Reason codes passed to removed(). LruCache uses TIMEOUT for idle entries, FORCE_TIMEOUT for
     * entries older than the forced timeout since creation, REMOVED_ONLY_ONCE for the low-access
     * sweep and MANUAL_REMOVE for remove().
     */
    public final static int REASON_TIMEOUT = 1;
    public final static int REASON_FORCE_TIMEOUT = 2;
    public final static int REASON_REMOVED_ONLY_ONCE = 3;
    public final static int REASON_MANUAL_REMOVE = 4;

    /**
     * This method is called if an object exists in the cache.
     * Note: The value of the object is not returned to save CPU cycles
     *
     * @param key the key of the element requested.
     */
    public void hit(Object key);

    /**
     * This method is caled if the object isn't in the cache.
     * it is called BEFORE objects are added to the cache
     *
     * @param key the key of the element requested.
     */
    public void miss(Object key);

    /**
     * This method is called after an object has been removed from the cache
     *
     * @param key the key of the element that has been removed
     */
    public void removed(Object key, Object object, int reason);

    /**
     * This method is called BEFORE an object has been added to the cache
     *
     * @param key the key of the element that is being added
     * @param object the value that is being added
     */
    public void added(Object key, Object object);

    /**
     * This method is called after the cache has been flushed
     * @param elements the elements that was removed from the cache
     */
    public void flushed(Collection elements);
}
