/*
 * Checks the data-authorization rules end to end. The class setup switches the agent to the
 * configuration it holds for booking, logs on two users and keeps their session ids. Each test
 * then asks the agent, or USIServerAPI for a session's data context, whether an ACL is granted for
 * the data given. The saved configuration values are written back after the class.
 * useBookingApplication and restore are public so other test classes can reuse the same switch,
 * and restore must get the exact map the switch returned.
 */
package com.fennotro.security.dataauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fennotro.security.USIServerAPI;

import dk.melnovex.security.authorization.client.AdditionalDataRequiredException;
import dk.melnovex.security.passticket.IPTServer;
import dk.melnovex.security.passticket.PTAgentImpl;
import standin.StandInData;
import standin.StandInFixture;

/**
 * The data-authorization rules, each named by the data policy of an ACL in the stand-in's data and
 * run by PolicyExecuter when the agent checks a permission through MaerskValidator. fiona's policy
 * data matches the data given, erin's does not.
 */
public class DataAuthRulesTest {
	/**
	 * Values to write back in restoreConfiguration, keyed without the config.PTAgent. prefix.
	 */
	private static Map<String, String> old;
	private static IPTServer agent;
	/**
	 * Session ids returned by logon, not user names; every check takes one of them as its first
	 * argument.
	 */
	private static String fiona, erin;

	/**
	 * Gives the agent the configuration of the shipped service "booking" (the application booking,
	 * checking through MaerskValidator), with the other configuration values given; gives back the
	 * values to restore.
	 */
	public static Map<String, String> useBookingApplication(String... keysAndValues) throws Exception {
		PTAgentImpl agent = (PTAgentImpl) StandInFixture.agent();
		Properties booking = agent.getConfiguration("booking"), own = agent.getConfiguration();
		// A LinkedHashMap keeps the order of the writes, so restore writes the values back in that
		// same order.
		Map<String, String> old = new LinkedHashMap<String, String>();
		// Only booking values that differ from the agent's own value are written, so a key that is
		// already equal is neither changed nor restored; the string each StandInData.set call
		// returns is kept as the value to restore.
		for (String key : booking.stringPropertyNames())
			if (!booking.getProperty(key).equals(own.getProperty(key)))
				old.put(key, StandInData.set("config.PTAgent." + key, booking.getProperty(key)));
		// The extra arguments are read as key, value pairs and written after the booking values;
		// for example ("permissionLogCheckACLs", "data*") sets
		// config.PTAgent.permissionLogCheckACLs to data*, and an odd count ends in an
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2)
			old.put(keysAndValues[i], StandInData.set("config.PTAgent." + keysAndValues[i], keysAndValues[i + 1]));
		return old;
	}

	/**
	 * Writes each saved value back under the config.PTAgent. prefix, in the order the map
	 * iterates.
	 */
	public static void restore(Map<String, String> old) throws Exception {
		for (Map.Entry<String, String> entry : old.entrySet())
			StandInData.set("config.PTAgent." + entry.getKey(), entry.getValue());
	}

	@BeforeClass
	public static void logOn() throws Exception {
		// The configuration is switched before the two logons; both sessions live for the whole
		// class.
		old = useBookingApplication();
		agent = StandInFixture.agent();
		fiona = logon("fiona", "falcon");
		erin = logon("erin", "eagle");
	}

	@AfterClass
	public static void restoreConfiguration() throws Exception {
		restore(old);
	}

	/**
	 * Opens a session from the loopback address and logs the user on in it; the returned id is the
	 * session handle the checks use.
	 */
	private static String logon(String user, String password) throws Exception {
		String sid = agent.newSession("127.0.0.1");
		agent.logon(sid, user, password);
		return sid;
	}

	/**
	 * Wraps one key and value as the data for checkPermission; the value is passed whole, so a
	 * string such as C401;C500 reaches the rule as one value.
	 */
	private static Hashtable<String, String> data(String key, String value) {
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put(key, value);
		return data;
	}

	@Test
	public void simpleDataAuthGrantsTheUsersCustomers() throws Exception {
		assertTrue(agent.checkPermission(fiona, "dataSimple", data("Customer_Code", "C401")));
		assertFalse(agent.checkPermission(erin, "dataSimple", data("Customer_Code", "C401")));
		// The granted customer joined to another one by a semicolon is refused by the simple rule,
		// while dataPeOr below grants such a list when one of its values matches.
		assertFalse(agent.checkPermission(fiona, "dataSimple", data("Customer_Code", "C401;C500")));
	}

	@Test
	public void simpleDataAuthReadsTheDataContextOfTheSession() throws Exception {
		// Later USIServerAPI calls act on the session set here as the token, and the one-argument
		// checkPermission reads the data context set next.
		USIServerAPI.setUSIToken(fiona);
		USIServerAPI.setDataContext("Customer_Code", "C400");
		assertEquals("C400", USIServerAPI.getDataContext("Customer_Code"));
		assertTrue(USIServerAPI.checkPermission("dataSimple"));
		// Replacing the context value changes the outcome of the next check without a new logon.
		USIServerAPI.setDataContext("Customer_Code", "C500");
		assertFalse(USIServerAPI.checkPermission("dataSimple"));
	}

	@Test
	public void dataAuthOrLogicGrantsWhenOneProtectionKeyMatches() throws Exception {
		assertTrue(agent.checkPermission(fiona, "dataOr", data("Customer_Code", "C400")));
		assertFalse(agent.checkPermission(erin, "dataOr", data("Customer_Code", "C400")));
	}

	@Test
	public void dataAuthPeOrLogicGrantsWhenOneValueMatches() throws Exception {
		assertTrue(agent.checkPermission(fiona, "dataPeOr", data("Customer_Code", "C999;C400")));
		assertFalse(agent.checkPermission(erin, "dataPeOr", data("Customer_Code", "C999;C400")));
	}

	@Test
	public void regExDataAuthMatchesTheWholeValue() throws Exception {
		assertTrue(agent.checkPermission(fiona, "dataRegEx", data("Vessel", "MAERSK ALABAMA")));
		// A longer value that only contains the granted text is refused, so the expression has to
		// match the whole value.
		assertFalse(agent.checkPermission(fiona, "dataRegEx", data("Vessel", "EVER MAERSK ALABAMA")));
	}

	@Test
	public void loggedOnDataAuthComparesWithTheLoggedOnUser() throws Exception {
		assertTrue(agent.checkPermission(fiona, "dataLoggedOn", data("customerID", "C400")));
		assertFalse(agent.checkPermission(erin, "dataLoggedOn", data("customerID", "C400")));
		// Both a blank value and a shorter prefix of the granted value are refused.
		assertFalse(agent.checkPermission(fiona, "dataLoggedOn", data("customerID", " ")));
		assertFalse(agent.checkPermission(fiona, "dataLoggedOn", data("customerID", "C40")));
	}

	@Test
	public void authenticationLevelDataAuthNeedsTheLevel() throws Exception {
		// No data is passed, so only the session itself decides the outcome.
		assertTrue(agent.checkPermission(fiona, "dataAuthLevel"));
		assertFalse(agent.checkPermission(erin, "dataAuthLevel"));
	}

	@Test
	public void termsDataAuthGrantsTheUsersCustomers() throws Exception {
		assertTrue(agent.checkPermission(fiona, "dataTerms", data("Customer_Code", "C401")));
		assertFalse(agent.checkPermission(erin, "dataTerms", data("Customer_Code", "C401")));
	}

	@Test
	public void ocwDataAuthAsksForTermsTheUserHasNotAccepted() throws Exception {
		// This one POSTDATA value is reused for the granted check and for both checks that throw.
		Hashtable<String, String> booking = data("POSTDATA", "form=booking&action=book");
		assertTrue(agent.checkPermission(fiona, "dataOcw", booking));
		// Another form is not covered by the POSTDATA rules: the policy does not apply.
		assertTrue(agent.checkPermission(erin, "dataOcw", data("POSTDATA", "form=quote&action=book")));
		// For erin the agent does not return false here; it throws
		// AdditionalDataRequiredException, and its message must name Terms.
		try {
			agent.checkPermission(erin, "dataOcw", booking);
			fail("erin accepted terms version 1 only");
		} catch (AdditionalDataRequiredException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("Terms"));
		}
		// Sets erin's accepted terms entity to 20.0 and keeps the returned value to put back in
		// finally; the check runs on a fresh logon, not on the session opened in logOn.
		String old = StandInData.set("user.erin.upd.2.entities", "Terms=20.0");
		try {
			agent.checkPermission(logon("erin", "eagle"), "dataOcw", booking);
			fail("erin accepted terms version 20 only");
		} catch (AdditionalDataRequiredException expected) {
		} finally {
			StandInData.set("user.erin.upd.2.entities", old);
		}
	}

	@Test
	public void tuxedoAdpDataAuthMatchesTheProvidersData() throws Exception {
		// A HashMap rather than a Hashtable, so checkPermission is exercised with this map type
		// too.
		HashMap<String, String> brt = new HashMap<String, String>();
		brt.put("BRT", "B2");
		assertTrue(agent.checkPermission(fiona, "dataTuxedo", brt));
		assertFalse(agent.checkPermission(erin, "dataTuxedo", brt));
		// With no data at all the check throws AdditionalDataRequiredException instead of
		// returning false.
		try {
			agent.checkPermission(fiona, "dataTuxedo");
			fail("no ADP data given");
		} catch (AdditionalDataRequiredException expected) {
		}
	}
}
