package net.jalrevan.security.framework;

import java.util.Properties;
import java.util.concurrent.Callable;

import net.jalrevan.security.framework.configuration.ConfigurationRegistry;
import standin.StandInFixture;

/**
 * Hands configuration to the registry of the joined agent as a named source, the way the agent
 * hands on each configuration it receives, and waits (bounded) for what follows from it.
 */
public class TestConfig {
	/** Replaces the source's keys with the given key, value pairs; none clears the source. */
	public static void push(String source, String... keyValues) throws Exception {
		StandInFixture.agent();
		Properties p = new Properties();
		for (int i = 0; i < keyValues.length; i += 2)
			p.setProperty(keyValues[i], keyValues[i + 1]);
		ConfigurationRegistry.getInstance().configUpdated(source, p);
	}

	public static boolean await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (condition.call())
				return true;
			Thread.sleep(50);
		}
		return false;
	}
}
