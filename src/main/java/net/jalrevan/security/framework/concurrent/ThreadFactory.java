package net.jalrevan.security.framework.concurrent;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the threads of a pool, in the Usi thread group, named after the pool.
 */
public class ThreadFactory implements java.util.concurrent.ThreadFactory {
	private final String poolName;
	private final AtomicInteger threadNumber = new AtomicInteger(1);

	public ThreadFactory(String poolName) {
		this.poolName = poolName;
	}

	public Thread newThread(Runnable r) {
		Thread t = new Thread(ThreadGroup.getInstance(), r, poolName + "-" + threadNumber.getAndIncrement());
		t.setDaemon(true);
		return t;
	}
}
