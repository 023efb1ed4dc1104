/*
 * Checks that thread pools and semaphores take their sizes from pushed configuration and follow
 * later pushes, both up and down. It also checks that a failing scheduled task runs on the
 * scheduled-tasks pool and is recorded on the agent's statistics. The changes are applied
 * asynchronously, so each check after a push polls with await.
 */
package net.jalrevan.security.framework.concurrent;

import static org.junit.Assert.*;
import static net.jalrevan.security.framework.TestConfig.*;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Test;

import dk.melnovex.statistics.collector.StatIntervalValue;
import standin.StandInFixture;

public class ConcurrentTest {
	private static final String SOURCE = "ConcurrentTest";

	/**
	 * Clears every key this class pushed so later tests see the defaults.
	 */
	@AfterClass
	public static void restore() throws Exception {
		push(SOURCE);
	}

	@Test
	public void poolsAndSemaphoresFollowTheirConfiguration() throws Exception {
		// Pools read threadpool.<name>.pool.max.size and core.size, and semaphores read
		// semaphore.<name>.
		push(SOURCE, "threadpool.c7fixed.pool.max.size", "3", "threadpool.c7queued.pool.core.size", "1",
				"threadpool.c7queued.pool.max.size", "4", "semaphore.c7", "2");
		final java.util.concurrent.ThreadPoolExecutor fixed = (java.util.concurrent.ThreadPoolExecutor) Executors.newFixedThreadPool("c7fixed");
		final java.util.concurrent.ThreadPoolExecutor queued = (java.util.concurrent.ThreadPoolExecutor) Executors.newQueuedThreadPool("c7queued");
		// The configured value 2 takes the place of the 5 given to the constructor.
		final Semaphore semaphore = new Semaphore("c7", 5);
		assertEquals(3, fixed.getMaximumPoolSize());
		assertEquals(1, queued.getCorePoolSize());
		assertEquals(4, queued.getMaximumPoolSize());
		assertEquals(2, semaphore.availablePermits());

		push(SOURCE, "threadpool.c7fixed.pool.max.size", "5", "threadpool.c7queued.pool.core.size", "2",
				"threadpool.c7queued.pool.max.size", "6", "semaphore.c7", "4");
		// For the fixed pool, changing the max size moves the core size with it, to 5 and 5.
		assertTrue(await(() -> fixed.getCorePoolSize() == 5 && fixed.getMaximumPoolSize() == 5));
		assertTrue(await(() -> queued.getCorePoolSize() == 2 && queued.getMaximumPoolSize() == 6));
		assertTrue(await(() -> semaphore.availablePermits() == 4));
		// Shrinking works the same way. This push leaves out semaphore.c7, whose permits are not
		// checked again.
		push(SOURCE, "threadpool.c7fixed.pool.max.size", "2", "threadpool.c7queued.pool.core.size", "1", "threadpool.c7queued.pool.max.size", "1");
		assertTrue(await(() -> fixed.getCorePoolSize() == 2 && fixed.getMaximumPoolSize() == 2));
		assertTrue(await(() -> queued.getCorePoolSize() == 1 && queued.getMaximumPoolSize() == 1));
		fixed.shutdown();
		queued.shutdown();
	}

	@Test
	public void scheduledPoolFollowsItsCoreSize() throws Exception {
		push(SOURCE, "threadpool.c7scheduled.pool.core.size", "2");
		final ScheduledThreadPoolExecutor pool = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool("c7scheduled");
		assertEquals(2, pool.getCorePoolSize());
		// Each size is final so the lambda can use it. Core and max follow together through growth
		// (3, 5) and shrinking (1).
		for (final int size : new int[] { 3, 5, 1 }) {
			push(SOURCE, "threadpool.c7scheduled.pool.core.size", "" + size);
			assertTrue(await(() -> pool.getCorePoolSize() == size && pool.getMaximumPoolSize() == size));
		}
		pool.shutdown();
	}

	@Test
	public void scheduledTaskRunsOnTheScheduledPoolAndRecordsAFailure() throws Exception {
		// Sets up the agent whose statistics record the task's failure.
		StandInFixture.agent();
		final StatIntervalValue[] failed = new StatIntervalValue[1];
		final String[] thread = new String[1];
		ScheduledTask task = new ScheduledTask("c7task") {
			protected void performTask() throws ScheduledTaskFailedException {
				thread[0] = Thread.currentThread().getName();
				throw new ScheduledTaskFailedException("refused");
			}
		};
		// get waits up to 5 s for the single run and returns normally, so the task's exception is
		// not passed on through the future.
		Executors.getScheduledTasksPool("ConcurrentTest").schedule(task, 1, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS);
		// The thread name prefix shows the task ran on the scheduled-tasks pool.
		assertTrue(thread[0].startsWith("scheduledtasks-"));
		assertEquals(1, task.invocations.get());
		// The failure is recorded asynchronously as timer "Task: c7task - failed" on the agent's
		// statistics.
		assertTrue(await(() -> ((StatIntervalValue) StandInFixture.agent().getStatistics()
				.getTimer("Task: c7task - failed").getSummary()).getCount() == 1));
	}
}
