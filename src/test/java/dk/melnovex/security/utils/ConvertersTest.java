/*
 * Covers conversions used around the agent. Statistics details are encoded to Base64 and back, and
 * a server list is parsed and rotated. Macros are expanded from system properties, and XML boolean
 * and string values are printed and parsed. Primitive types are swapped in place for wrapper types
 * and back again.
 */
package dk.melnovex.security.utils;

import static org.junit.Assert.*;
import static net.jalrevan.security.framework.TestConfig.await;

import java.util.Arrays;

import org.junit.Test;

import dk.melnovex.security.sessionctrl.TypeConverter;
import dk.melnovex.statistics.Statistics;
import dk.melnovex.statistics.StatisticsDetailsData;
import dk.melnovex.statistics.TimerDetails;
import dk.melnovex.statistics.collector.StatIntervalValue;

public class ConvertersTest {
	@Test
	public void statisticsDetailsTravelAsBase64() throws Exception {
		final Statistics stats = new Statistics("u7");
		stats.getTimer("logon").add(3);
		stats.getTimer("logon").add(5);
		// Timer samples are counted asynchronously, so the test waits until both are counted
		// before taking the snapshot.
		assertTrue(await(() -> ((StatIntervalValue) stats.getTimer("logon").getSummary()).getCount() == 2));
		// toBase64 yields the bytes of ASCII Base64 text, and toObject reads those bytes back into
		// a StatisticsDetailsData copy.
		byte[] encoded = ObjectToBase64.toBase64(stats.toDetailsData());
		assertTrue(Base64.isBase64(new String(encoded, "US-ASCII")));
		StatisticsDetailsData copy = (StatisticsDetailsData) ObjectToBase64.toObject(encoded);
		assertEquals("u7", copy.getServer());
		TimerDetails logon = (TimerDetails) copy.getTimers().values().iterator().next();
		assertEquals("logon", logon.function);
		double total = 0;
		// The samples are spread over the entries in timers, so their totals are summed: 3 + 5 =
		// 8.
		for (StatIntervalValue second : logon.timers)
			total += second.getTotalValue();
		assertEquals(8, total, 0.0);
	}

	@Test
	public void listedRotatesOverServerAddresses() {
		// Entries may be split by comma or semicolon, the spaces around them are dropped, and the
		// port is optional.
		Listed servers = new Listed("127.0.0.1:4000, 127.0.0.2:4001;127.0.0.3");
		assertEquals("127.0.0.1", servers.getHostCurrentServer());
		assertEquals(4000, servers.getPortCurrentServer());
		assertEquals("127.0.0.1:4000", servers.getNext());
		assertEquals("127.0.0.2:4001", servers.getCurrent());
		servers.getNext();
		// The third entry has no port, so its port is reported as -1.
		assertEquals(-1, servers.getPortCurrentServer());
		assertEquals("127.0.0.3", servers.getHostCurrentServer());
		assertTrue(servers.contains(servers.getRandom()));
		assertEquals("127.0.0.1:4000;127.0.0.2:4001;127.0.0.3", servers.toString());
		// A null list gives an empty current entry instead of failing.
		assertEquals("", new Listed((String) null).getCurrent());
	}

	@Test
	public void macrosAndTypesConvert() {
		System.setProperty("u7.host", "127.0.0.1");
		// ${u7.host} is filled in from the system property, while the unterminated "${open" is
		// left as written.
		assertEquals("tcp://127.0.0.1:21233/${open", Environment.replaceWithMacro("tcp://${u7.host}:21233/${open"));
		assertEquals("true", net.jalrevan.security.xml.TypeConverter.printBoolean(Boolean.TRUE));
		assertEquals("", net.jalrevan.security.xml.TypeConverter.printBoolean(null));
		assertFalse(net.jalrevan.security.xml.TypeConverter.parseBoolean("yes"));
		// Leading and trailing whitespace is dropped, and the inner run of newline and space
		// becomes a single space: "  a\n b  " gives "a b".
		assertEquals("a b", net.jalrevan.security.xml.TypeConverter.parseString("  a\n b  "));
		Class<?>[] types = { int.class, String.class, boolean.class, long.class, char.class };
		// The array is changed in place: int becomes SCLInt, String is left alone, and
		// convertToPrimitive restores the original array.
		TypeConverter.convertFromPrimitive(types);
		assertEquals(TypeConverter.SCLInt.class, types[0]);
		assertEquals(String.class, types[1]);
		TypeConverter.convertToPrimitive(types);
		assertEquals(Arrays.asList(int.class, String.class, boolean.class, long.class, char.class), Arrays.asList(types));
	}
}
