/*
 * Checks that an LruCache named lrutest, whose getter upper-cases the key, drops entries first by
 * idle time and then by use count.
 */
package dk.melnovex.caching.lru;

import static org.junit.Assert.*;

import java.util.Properties;

import net.jalrevan.security.framework.configuration.ConfigurationRegistry;

import org.junit.Test;

public class LruCacheTest {
	@Test
	public void idleEntriesArePurgedAndUsedOnesStay() throws Exception {
		LruCache<String, String> cache = new LruCache<String, String>(new LruCacheObjectGetter<String, String>() {
			public String getObject(String key) {
				return key.toUpperCase();
			}
		}, "lrutest");
		Properties p = new Properties();
		// The timeout is read under lrucache.lrutest.timeout; after the two 200 ms sleeps, idle
		// was last read 400 ms ago, past the 300 ms timeout, while used was read 200 ms ago and
		// stays.
		p.setProperty("lrucache.lrutest.timeout", "300 MILLISECONDS");
		ConfigurationRegistry.getInstance().configUpdated("LruCacheTest", p);
		assertEquals("USED", cache.get("used"));
		assertEquals("IDLE", cache.get("idle"));
		Thread.sleep(200);
		cache.get("used");
		Thread.sleep(200);
		cache.removeTimedOut();
		assertEquals(1, cache.size());
		cache.removeAccessedOnlyOnce();
		assertEquals(0, cache.size());
	}
}
