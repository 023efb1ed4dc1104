/*
 * Exercises the agent's logon forms: logon with type and profile, cached user-and-password logon,
 * impersonation, checks that do not log on, one-use tokens, logon with a stored hash, password
 * change and delayed logoff. Each expected refusal goes through assertRefused, which takes the
 * call as a Refused lambda so checked exceptions can be thrown from it.
 */
package dk.melnovex.security.passticket;

import static org.junit.Assert.*;

import org.junit.Test;

import standin.StandInFixture;

/** The forms of logon, credentials, tokens, passwords, delayed logoff, user facts. */
public class LogonAgentTest {
	/**
	 * The test passes only if the call throws PTException. A normal return reaches fail(), and any
	 * other exception propagates and fails the test.
	 */
	private static void assertRefused(Refused call) throws Exception {
		try {
			call.run();
			fail();
		} catch (PTException expected) {
		}
	}

	interface Refused {
		void run() throws Exception;
	}

	@Test
	public void logonWithTypeProfileAndCachedPassword() throws Exception {
		IPTServer agent = StandInFixture.agent();
		String sid = agent.newSession("127.0.0.1");
		// The profile given as the last argument is read back as the agreement id.
		agent.logon(sid, AuthTypes.AUTHTYPE_MAERSK_UIDPW, "carol", "crane", null, "P2");
		assertEquals("P2", agent.getAgreementID(sid));
		assertEquals(AuthTypes.AUTHTYPE_MAERSK_UIDPW, agent.getAuthenticationMethod(sid));
		// The same credentials return the same cached session id, and a wrong password is refused.
		// After removeSession the cache hands out a new id that is logged on.
		String cached = agent.logonWithPWUIDCache("bob", "builder");
		assertEquals(cached, agent.logonWithPWUIDCache("bob", "builder"));
		assertEquals("bob", agent.getUser(cached));
		assertRefused(() -> agent.logonWithPWUIDCache("bob", "wrong"));
		agent.removeSession(cached);
		assertTrue(StandInFixture.removed(cached));
		assertFalse(agent.isValid(cached));
		String next = agent.logonWithPWUIDCache("bob", "builder");
		assertNotEquals(cached, next);
		assertTrue(agent.isLoggedOn(next));
	}

	@Test
	public void impersonatorLogsOnAsAnotherUser() throws Exception {
		IPTServer agent = StandInFixture.agent();
		String sid = agent.impersonateLogon("bob", "alice", "secret", "10.0.0.7");
		assertEquals("bob", agent.getUser(sid));
		// Impersonation with the same arguments returns the same session id.
		assertEquals(sid, agent.impersonateLogon("bob", "alice", "secret", "10.0.0.7"));
		assertRefused(() -> agent.impersonateLogon("bob", "alice", "wrong", "10.0.0.7"));
	}

	@Test
	public void validateAndConfirmCheckWithoutLoggingOn() throws Exception {
		IPTServer agent = StandInFixture.agent();
		String sid = agent.newSession("127.0.0.1");
		// validate checks the credentials but leaves the session logged off.
		agent.validate(sid, "alice", "secret");
		assertFalse(agent.isLoggedOn(sid));
		assertRefused(() -> agent.validate(sid, "alice", "wrong"));
		agent.logon(sid, "alice", "secret");
		// confirm reports a wrong password as false instead of throwing.
		assertTrue(agent.confirm(sid, AuthTypes.AUTHTYPE_LDAPUIDPW, "Pay 100 DKK", "secret"));
		assertFalse(agent.confirm(sid, AuthTypes.AUTHTYPE_LDAPUIDPW, "Pay 100 DKK", "wrong"));
	}

	@Test
	public void tokenLogsOnOnceInAnotherSession() throws Exception {
		IPTServer agent = StandInFixture.agent();
		String sid = agent.newSession("127.0.0.1");
		agent.logon(sid, "alice", "secret");
		String token = agent.newToken(sid, AuthTypes.AUTHTYPE_TOKEN);
		String other = agent.newSession("127.0.0.1");
		// validate does not use up the token: the logon after it still succeeds, but a third
		// session using the same token is refused.
		agent.validate(other, AuthTypes.AUTHTYPE_TOKEN, token);
		assertRefused(() -> agent.validate(other, AuthTypes.AUTHTYPE_TOKEN, "nosuchtoken"));
		agent.logon(other, AuthTypes.AUTHTYPE_TOKEN, token);
		assertEquals("alice", agent.getUser(other));
		assertRefused(() -> agent.logon(agent.newSession("127.0.0.1"), AuthTypes.AUTHTYPE_TOKEN, token));
	}

	@Test
	public void listedUserLogsOnWithTheStoredHash() throws Exception {
		IPTServer agent = StandInFixture.agent();
		// The password argument is the stored hash string itself, and the test passes if logon
		// accepts it for this listed user.
		agent.logon(agent.newSession("127.0.0.1"), "henry", "{SSHA}6+tgL1ZxRi1oWBueiGTi6bjonAxzdGFuZGluMQ==");
	}

	@Test
	public void changedPasswordIsTheOneTheNextLogonTakes() throws Exception {
		IPTServer agent = StandInFixture.agent();
		String sid = agent.newSession("127.0.0.1");
		// The fourth argument becomes the new password: changing from the old one is refused
		// afterwards, while changing from door2 works.
		agent.logon(sid, "dave", "door", "door2");
		assertRefused(() -> agent.changePassword(sid, "door", "door3"));
		agent.changePassword(sid, "door2", "door");
		assertEquals("door", agent.getPassword(sid));
		assertRefused(() -> agent.logon(agent.newSession("127.0.0.1"), "dave", "door2"));
		agent.logon(agent.newSession("127.0.0.1"), "dave", "door");
	}

	@Test
	public void delayedLogoffIsPendingUntilCancelled() throws Exception {
		IPTServer agent = StandInFixture.agent();
		String sid = agent.newSession("127.0.0.1");
		agent.logon(sid, "bob", "builder");
		agent.delayedLogoff(sid);
		// A pending delayed logoff leaves the session logged on until it is cancelled.
		assertTrue(agent.isDelayedLogoff(sid));
		assertTrue(agent.isLoggedOn(sid));
		agent.cancelDelayedLogoff(sid);
		assertFalse(agent.isDelayedLogoff(sid));
	}
}
