/*
 * Checks Duration conversion, equality and printing, and checks that the time-unit parameter
 * parses the printed form into its own unit.
 */
package net.jalrevan.security.framework.configuration;

import static org.junit.Assert.*;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DurationTest {
	@Test
	public void convertsAndCompares() {
		Duration twoMinutes = new Duration(2, TimeUnit.MINUTES);
		// The converting constructor turns 2 minutes into 120 seconds.
		Duration inSeconds = new Duration(twoMinutes, TimeUnit.SECONDS);
		assertEquals(120, inSeconds.getLength());
		assertEquals(TimeUnit.SECONDS, inSeconds.getUnit());
		assertEquals(new Duration(120, TimeUnit.SECONDS), inSeconds);
		assertEquals(new Duration(120, TimeUnit.SECONDS).hashCode(), inSeconds.hashCode());
		// Equality also compares the unit, so the same span in two units is unequal.
		assertNotEquals(twoMinutes, inSeconds);
		assertEquals("2 MINUTES", twoMinutes.toString());
	}

	@Test
	public void timeUnitParameterParsesWhatDurationPrints() throws Exception {
		TimeUnitConfigurationParameter p = new TimeUnitConfigurationParameter("x", TimeUnit.MILLISECONDS, new Duration(1, TimeUnit.SECONDS));
		// "3 SECONDS" is parsed and converted to the parameter's MILLISECONDS unit, giving 3000.
		// An unknown unit throws ValidationException.
		assertEquals(new Duration(3000, TimeUnit.MILLISECONDS), p.innerGet(new Duration(3, TimeUnit.SECONDS).toString()));
		try {
			p.innerGet("3 FORTNIGHTS");
			fail();
		} catch (ValidationException expected) {
		}
	}
}
