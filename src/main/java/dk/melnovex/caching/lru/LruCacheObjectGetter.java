package dk.melnovex.caching.lru;

/**
 * Interface used to return objects if not found by the LruCache
 *
 * @param <K>
 * @param <V>
 */
public interface LruCacheObjectGetter<K, V>
{
    /**
     * The fetch method returns the object keyed by the given key.
     * Example implementation could be that the key is used to fetch the object corresponding
     * to the key from an EntityBean.
     *
     * @param key The key of the object that needs fetching.
     * @return The object. Can return null but will not be cached if so.
     * @throws Exception Anything thrown by the class will throw a InvocationTargetException when get is called on the calling class
     */
    public V getObject(K key) throws Exception;
}
