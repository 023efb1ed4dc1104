package dk.melnovex.caching.lru;

/**
 * An entry of the LRU cache: the object, when it was created, when and how often it was read.
 */
public class CacheEntry<K, V> {
	private final K key;
	private final V object;
	private final long createdTimestamp;
	private volatile long lastAccessTimestamp;
	private volatile int countAccess;

	public CacheEntry(K key, V object) {
		this.key = key;
		this.object = object;
		this.createdTimestamp = System.currentTimeMillis();
		this.lastAccessTimestamp = createdTimestamp;
	}

	public K getKey() {
		return key;
	}

	/**
	 * The object; the read is recorded as an access.
	 */
	public V getObject() {
		lastAccessTimestamp = System.currentTimeMillis();
		countAccess++;
		return object;
	}

	public int getCountAccess() {
		return countAccess;
	}

	public long getCreatedTimestamp() {
		return createdTimestamp;
	}

	public long getLastAccessTimestamp() {
		return lastAccessTimestamp;
	}
}
