/*
 * Checks that a ConfigurableGenericObjectPool takes its limits and its test-on-borrow setting from
 * keys objectpool.<pool name>.* pushed through TestConfig, and picks up values pushed later.
 * Counting makes the pooled objects, so a test can tell a reused object from a new one by its
 * text.
 */
package net.jalrevan.security.framework.pool;

import static org.junit.Assert.*;
import static net.jalrevan.security.framework.TestConfig.*;

import java.lang.reflect.Proxy;
import java.util.NoSuchElementException;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.PoolableObjectFactory;
import org.junit.AfterClass;
import org.junit.Test;

public class PoolTest {
	private static final String SOURCE = "PoolTest";

	@AfterClass
	public static void restore() throws Exception {
		push(SOURCE);
	}

	private static class Counting extends BasePoolableObjectFactory {
		int made;

		public Object makeObject() {
			// The pre-increment numbers objects from 1, so the second object made is "object 2".
			return "object " + ++made;
		}
	}

	@Test
	public void poolTakesItsLimitsFromConfiguration() throws Exception {
		push(SOURCE, "objectpool.p7.max.active", "2", "objectpool.p7.when.exhausted.action", "Fail");
		final ConfigurableGenericObjectPool pool = new ConfigurableGenericObjectPool("p7", new Counting());
		assertEquals(2, pool.getMaxActive());
		Object first = pool.borrowObject();
		pool.borrowObject();
		try {
			// Both allowed objects are out and the action is Fail, so a third borrow must throw
			// rather than wait or grow.
			pool.borrowObject();
			fail();
		} catch (NoSuchElementException exhausted) {
		}
		pool.returnObject(first);
		assertSame(first, pool.borrowObject());

		push(SOURCE, "objectpool.p7.max.active", "3", "objectpool.p7.when.exhausted.action", "Grow");
		// The pool does not report the new values right after the push, so this polls until it
		// shows both.
		assertTrue(await(() -> pool.getMaxActive() == 3 && pool.getWhenExhaustedAction() == ConfigurableGenericObjectPool.WHEN_EXHAUSTED_GROW));
	}

	@Test
	public void objectOlderThanItsTimeoutIsNotHandedOutAgain() throws Exception {
		push(SOURCE, "objectpool.t7.test.on.borrow", "true");
		PoolableObjectFactory factory = (PoolableObjectFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { PoolableObjectFactory.class }, new TimeoutAwareInvocationHandler(new Counting(), 100));
		ConfigurableGenericObjectPool pool = new ConfigurableGenericObjectPool("t7", factory);
		Object first = pool.borrowObject();
		pool.returnObject(first);
		assertSame(first, pool.borrowObject());
		pool.returnObject(first);
		// Sleeps past the handler's 100 limit, so the idle object fails the check on borrow and a
		// new one, "object 2", is made.
		Thread.sleep(150);
		assertEquals("object 2", pool.borrowObject());
	}
}
