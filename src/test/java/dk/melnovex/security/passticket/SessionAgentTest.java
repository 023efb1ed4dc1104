/*
 * Exercises the session life cycle of the agent returned by StandInFixture.agent(), working
 * through IPTServer. A session is created for a client address, logged on against the fixture's
 * user data, logged off and removed. Each test uses the id returned by newSession in every later
 * call. A failure on a session shows up as a PTException with an error code or message, while an
 * id that does not even parse as a session id gives IllegalArgumentException.
 */
package dk.melnovex.security.passticket;

import static org.junit.Assert.*;

import org.junit.Test;

import standin.StandInFixture;

public class SessionAgentTest {
	@Test
	public void newSessionCarriesTheClientAddress() throws Exception {
		IPTServer agent = StandInFixture.agent();
		String sid = agent.newSession("10.1.2.3");
		assertEquals("10.1.2.3", agent.getUserIP(sid));
		// A fresh session already holds its client address but has no logged-on user.
		assertFalse(agent.isLoggedOn(sid));
	}

	@Test
	public void logonFillsTheUserFromTheDataFile() throws Exception {
		IPTServer agent = StandInFixture.agent();
		String sid = agent.newSession("127.0.0.1");
		agent.logon(sid, "alice", "secret");
		assertEquals("alice", agent.getUser(sid));
		assertEquals("Alice Andersen", agent.getUserName(sid));
		assertTrue(agent.isInternalUser(sid));
		assertTrue(agent.isLoggedOn(sid));
		assertEquals("C100", agent.getCustomerID(sid));
		assertEquals("A100", agent.getAgreementID(sid));
		assertEquals("secret", agent.getPassword(sid));
		assertEquals("CALICE", agent.getCICSUser(sid));
		assertEquals("cics1", agent.getCICSPassword(sid));
		assertEquals(2, agent.getAuthenticationLevel(sid));
		assertEquals(IPTServer.CHANNEL_HTTP, agent.getChannelType(sid));
		assertEquals("Alice Andersen", agent.getUserObject(sid).username);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		IPTServer agent = StandInFixture.agent();
		String sid = agent.newSession("127.0.0.1");
		try {
			agent.logon(sid, "alice", "wrong");
			fail();
		} catch (PTException e) {
			// A wrong password gives error code 2, and the session is still logged off afterwards.
			assertEquals(2, e.getErrorCode());
		}
		assertFalse(agent.isLoggedOn(sid));
	}

	@Test
	public void logoffKeepsTheSessionWithoutUser() throws Exception {
		IPTServer agent = StandInFixture.agent();
		String sid = agent.newSession("127.0.0.1");
		agent.logon(sid, "bob", "builder");
		agent.logoff(sid);
		assertFalse(agent.isLoggedOn(sid));
		// Logoff removes the user but keeps the session: getUser gives null, and a call that needs
		// a logged-on user throws PTException.
		assertNull(agent.getUser(sid));
		try {
			agent.isInternalUser(sid);
			fail();
		} catch (PTException e) {
			assertEquals("The user is not logged in", e.getMessage());
		}
	}

	@Test
	public void removedAndUnknownSessionsAreNotFound() throws Exception {
		IPTServer agent = StandInFixture.agent();
		String sid = agent.newSession("127.0.0.1");
		agent.removeSession(sid);
		// StandInFixture.removed reports whether the fixture saw this session being removed.
		assertTrue(StandInFixture.removed(sid));
		assertNotFound(agent, sid);
		// This id has the same layout as the ones newSession issues but was never issued, so it
		// counts as not found instead of being refused as malformed.
		assertNotFound(agent, "0001000101" + "7F000001" + "0000000000000000");
		try {
			agent.getUser("not-a-session");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	/**
	 * Passes only if isLoggedOn throws a PTException whose message starts with "Cannot find
	 * session"; fail(sid) names the id when no exception is thrown.
	 */
	private static void assertNotFound(IPTServer agent, String sid) {
		try {
			agent.isLoggedOn(sid);
			fail(sid);
		} catch (PTException e) {
			assertTrue(e.getMessage().startsWith("Cannot find session"));
		}
	}
}
