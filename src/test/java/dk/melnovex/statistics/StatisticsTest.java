/*
 * Covers how timers are recorded and reported. Counts and measurements arrive through
 * StatisticsClient, and calls are timed by proxies, including failed ones. The summary is exported
 * as text and as a SYLK sheet. An interval window and a timed entry are also checked, the entry
 * through Externalizable writing and reading. Recording is asynchronous, so each check on counts
 * polls with await.
 */
package dk.melnovex.statistics;

import static org.junit.Assert.*;
import static net.jalrevan.security.framework.TestConfig.await;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;

import dk.melnovex.statistics.collector.IntervalArray;
import dk.melnovex.statistics.collector.StatIntervalValue;
import dk.melnovex.statistics.collector.StatTimed;
import net.jalrevan.security.framework.statistics.StatisticsClient;
import net.jalrevan.security.framework.statistics.StatisticsProxy;
import standin.StandInFixture;

public class StatisticsTest {
	/**
	 * Number of samples that the named timer's summary has counted so far.
	 */
	private static long count(Statistics stats, String timer) {
		return ((StatIntervalValue) stats.getTimer(timer).getSummary()).getCount();
	}

	@Test
	public void clientRecordsOnTheAgentsStatistics() throws Exception {
		// StatisticsClient records on the statistics of the fixture's agent, so the test reads the
		// results from that object.
		final Statistics stats = StandInFixture.agent().getStatistics();
		StatisticsClient.count("s7.count");
		StatisticsClient.count("s7.count");
		StatisticsClient.measure("s7.measure", 40);
		StatisticsClient.measure("s7.measure", 60);
		assertTrue(await(() -> count(stats, "s7.count") == 2 && count(stats, "s7.measure") == 2));
		// The mean of the two measurements, 40 and 60, is 50.
		assertEquals(50.0, ((StatIntervalValue) stats.getTimer("s7.measure").getSummary()).getMeanValue(), 0.0);
	}

	@Test
	public void proxiesTimeEachCallAndItsFailures() throws Exception {
		final Statistics stats = new Statistics("s7");
		Callable<String> target = new Callable<String>() {
			public String call() {
				throw new IllegalStateException("refused");
			}
		};
		// Two ways to wrap a target: the framework factory and a JDK Proxy around
		// StatisticsInvocationHandler. Calls are timed as "<prefix>.<method>", and a throwing call
		// is timed as "<prefix>.<method> - failed" while the exception still reaches the caller.
		Callable<String> framework = StatisticsProxy.newProxyInstance(stats, target, "framework");
		Callable<String> plain = (Callable<String>) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { Callable.class }, new StatisticsInvocationHandler(stats, (Callable<String>) () -> "ok", "plain"));
		assertEquals("ok", plain.call());
		try {
			framework.call();
			fail();
		} catch (IllegalStateException expected) {
		}
		assertTrue(await(() -> count(stats, "plain.call") == 1 && count(stats, "framework.call - failed") == 1));
		assertTrue(stats.toText().contains("plain.call\nTimes called: 1\n"));
	}

	@Test
	public void sylkHoldsHeaderRowCellsAndFormats() throws Exception {
		final Statistics stats = new Statistics("s7");
		// The ';' and newline in the name show how SYLK text is escaped.
		stats.getTimer("a;b\nc").add(5);
		stats.getTimer("a;b\nc").add(7);
		assertTrue(await(() -> count(stats, "a;b\nc") == 2));
		String sylk = stats.toSylk();
		assertTrue(sylk.startsWith("ID;PWXL;N;E\n"));
		assertTrue(sylk.endsWith("\nE\n"));
		// The bounds record gives 2 rows (the header and one timer) and 6 columns.
		assertTrue(sylk.contains("\nB;Y2;X6;D0 0 1 5\n"));
		assertTrue(sylk.contains("\nF;SDM5;Y1;X1\nF;W1 1 4\nF;FD0L;Y1;X1\nC;Y1;X1;K\"Name\"\n"));
		assertTrue(sylk.contains("\nF;FD0R;Y1;X6\nC;Y1;X6;K\"Total time\"\n"));
		// In row 2 the name has ';' doubled and the newline turned into a space. The cells then
		// hold count 2, then 6.0 (the mean of 5 and 7), then 5.0 and 7.0, then total 12.0.
		assertTrue(sylk.contains("\nC;Y2;X1;K\"a;;b c\"\nC;Y2;X2;K2\nC;Y2;X3;K6.0\nC;Y2;X4;K5.0\nC;Y2;X5;K7.0\nC;Y2;X6;K12.0\n"));
	}

	/**
	 * Base implements Callable itself. The anonymous subclass in the next test only inherits that
	 * interface, and the proxy must still expose it.
	 */
	static class Base implements Callable<String> {
		public String call() {
			return "ok";
		}
	}

	@Test
	public void proxyOfASubclassKeepsTheInterfacesOfItsSuperclass() throws Exception {
		Callable<String> proxy = StatisticsProxy.newProxyInstance(new Statistics("s7"), new Base() {}, "inherited");
		assertEquals("ok", proxy.call());
	}

	@Test
	public void intervalWindowCountsEachSampleOnce() throws Exception {
		IntervalArray window = new IntervalArray("s7", "f", 4000, 4);
		// Both samples, at 7500 and 10000, end up in the first element of getAll(true), for a
		// count of 2.
		window.addValue(7500, 1);
		window.addValue(10000, 1);
		assertEquals(2, ((StatIntervalValue) window.getAll(true).elementAt(0)).getCount());
	}

	@Test
	public void timedStatisticsReadBackKeepTheirNames() throws Exception {
		StatTimed timed = new StatTimed();
		// After a round trip through writeExternal and readExternal, the copy still gives the
		// entry for s7 and f, printed as "s7:f".
		timed.getTimedInitialized("s7", "f");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		timed.writeExternal(out);
		out.close();
		StatTimed copy = new StatTimed();
		copy.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals("s7:f", copy.getTimedInitialized("s7", "f").toString());
	}
}
