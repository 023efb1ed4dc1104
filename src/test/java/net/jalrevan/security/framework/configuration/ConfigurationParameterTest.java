/*
 * Checks typed configuration parameters against values edited through the admin client and pushed
 * to the agent's ConfigurationRegistry. Each edit waits until the registry holds the new value,
 * because pushes are applied concurrently. A valid change updates the parameter and notifies its
 * listener. A value outside its range or type is not applied, and the parameter keeps its last
 * valid value. The finally block deletes every key, so the count falls back to its default.
 */
package net.jalrevan.security.framework.configuration;

import static org.junit.Assert.*;
import static net.jalrevan.security.framework.TestConfig.await;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import dk.melnovex.portalprotect.admin.AdminClient;
import dk.melnovex.portalprotect.admin.AdminClientTest;

/** Parameters read the agent's configuration from the stand-in and follow the changes it pushes. */
public class ConfigurationParameterTest {
	/**
	 * Every key the test creates; all of them are deleted in the finally block.
	 */
	private static final String[] KEYS = { "cp7.flag", "cp7.count", "cp7.name", "cp7.timeout", "cp7.unit", "cp7.uri", "cp7.list", "cp7.map", "cp7.numbers" };

	/**
	 * Edits the agent's configuration in the stand-in and waits until the push has reached the
	 * registry: the agent handles pushes concurrently, so edits in quick succession could be applied
	 * out of order.
	 */
	private static void set(AdminClient admin, String key, String value) throws Exception {
		// An absent key is created, a null value deletes the key, and any other value updates it.
		if (ConfigurationRegistry.getInstance().getProperties().getProperty(key) == null)
			admin.createConfigurationProperty("PTAgent", "default", key, value, "");
		else if (value == null)
			admin.deleteConfigurationProperty("PTAgent", "default", key);
		else
			admin.updateConfigurationProperty("PTAgent", "default", key, value, "");
		// String.valueOf on both sides lets a deleted key match a null value, since both become
		// "null".
		assertTrue(key, await(() -> String.valueOf(value).equals(String.valueOf(ConfigurationRegistry.getInstance().getProperties().getProperty(key)))));
	}

	@Test
	public void parametersFollowThePushedConfiguration() throws Exception {
		AdminClient admin = AdminClientTest.admin(true);
		String[] values = { "true", "7", "alice", "2 MINUTES", "HOURS", "http://127.0.0.1:8080/x", "a; b;c", "k1=v1;k2=v2", "a=1;b=2" };
		try {
			for (int i = 0; i < KEYS.length; i++)
				set(admin, KEYS[i], values[i]);
			// Default 5, with values allowed from 1 to 10.
			final IntegerConfigurationParameter count = ConfigurationParameterBuilder.getIntegerConfigurationParameter("cp7.count", 5, 1, 10);
			// "2 MINUTES" is converted to the SECONDS unit, giving Duration(120, SECONDS).
			TimeUnitConfigurationParameter timeout = ConfigurationParameterBuilder.getTimeUnitConfigurationParameter("cp7.timeout", TimeUnit.SECONDS, new Duration(30, TimeUnit.SECONDS));
			EnumConfigurationParameter<TimeUnit> unit = ConfigurationParameterBuilder.getEnumConfigurationParameter("cp7.unit", TimeUnit.SECONDS);
			assertTrue(ConfigurationParameterBuilder.getBooleanConfigurationParameter("cp7.flag", false).get());
			assertEquals(7, count.get().intValue());
			assertEquals("alice", ConfigurationParameterBuilder.getStringConfigurationParameter("cp7.name", "none").get());
			assertEquals(new Duration(120, TimeUnit.SECONDS), timeout.get());
			assertEquals(TimeUnit.HOURS, unit.get());
			assertEquals(new URI("http://127.0.0.1:8080/x"), ConfigurationParameterBuilder.getUriConfigurationParameter("cp7.uri", null).get());
			// "a; b;c" is split on ';' with spaces trimmed.
			assertEquals(Arrays.asList("a", "b", "c"), ConfigurationParameterBuilder.getListOfStringConfigurationParameters("cp7.list", null).get());
			// Map entries are key=value pairs split by ';'.
			assertEquals("v2", ConfigurationParameterBuilder.getMapWithStringConfigurationParameter("cp7.map", null).get().get("k2"));
			assertEquals(2, ConfigurationParameterBuilder.getMapWithIntegerConfigurationParameter("cp7.numbers", new HashMap<String, Integer>()).get().get("b").intValue());

			final AtomicInteger heard = new AtomicInteger();
			// The listener registered for count is called after its value changes, and it reads
			// the new value.
			ConfigurationRegistry.getInstance().registerNotificationListener(() -> heard.set(count.get()), count);
			set(admin, "cp7.count", "9");
			assertEquals(9, count.get().intValue());
			assertTrue(await(() -> heard.get() == 9));

			set(admin, "cp7.count", "11");
			set(admin, "cp7.timeout", "2 minutes");
			set(admin, "cp7.unit", "FORTNIGHTS");
			set(admin, "cp7.name", "bob");
			// 11 lies outside 1 to 10 and FORTNIGHTS is no TimeUnit, so count and unit keep 9 and
			// HOURS, while the name takes "bob".
			assertEquals(9, count.get().intValue());
			assertEquals(new Duration(120, TimeUnit.SECONDS), timeout.get());
			assertEquals(TimeUnit.HOURS, unit.get());
			assertEquals("bob", ConfigurationParameterBuilder.getStringConfigurationParameter("cp7.name", "none").get());
			// The status text has one HTML row per parameter, showing its current value and the
			// description of its constraint.
			String status = ConfigurationRegistry.getInstance().getStatusText();
			assertTrue(status.contains("<tr><td class=body>cp7.count</td><td></td><td class=body>9</td><td></td><td class=body>Integer with range 1 to 10</td></tr>"));
			assertTrue(status.contains("<td class=body>cp7.timeout</td><td></td><td class=body>2 MINUTES</td>"));
		} finally {
			// Runs even after a failed assertion, so the keys never leak into later tests.
			for (String key : KEYS)
				set(admin, key, null);
		}
		// With the key deleted, the parameter falls back to its default, 5.
		assertEquals(5, ConfigurationParameterBuilder.getIntegerConfigurationParameter("cp7.count", 5, 1, 10).get().intValue());
	}
}
