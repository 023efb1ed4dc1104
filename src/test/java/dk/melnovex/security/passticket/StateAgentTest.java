/*
 * Checks the per-session state kept by the agent. String variables are set, read, deleted and
 * listed by key, and logon adds variables that logoff removes again. Object values are reached
 * through the extended interface. A well-formed id that was never issued is reported as not found.
 */
package dk.melnovex.security.passticket;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import dk.melnovex.security.sessionctrl.IExtendedAgent;

import standin.StandInFixture;

/** The session's state kept by the session controller. */
public class StateAgentTest {
	@Test
	public void stateVariablesAreSetReadAndDeleted() throws Exception {
		IPTServer agent = StandInFixture.agent();
		String sid = agent.newSession("127.0.0.1");
		agent.setStateVariable(sid, "country", "DK", false);
		agent.setStateVariable(sid, "lang", "da", true);
		assertEquals("DK", agent.getStateVariable(sid, "country"));
		agent.deleteStateVariable(sid, "country");
		assertNull(agent.getStateVariable(sid, "country"));
		// Once "country" is deleted, only "lang" is left, so the key list holds exactly that one
		// entry.
		assertEquals(Arrays.asList("lang"), Arrays.asList(agent.getStateVariableKeys(sid)));
	}

	@Test
	public void stateFromLogonGoesAtLogoff() throws Exception {
		IPTServer agent = StandInFixture.agent();
		String sid = agent.newSession("127.0.0.1");
		agent.logon(sid, "alice", "secret");
		// Logon for alice adds the "email" variable, and logoff removes it together with the user.
		assertEquals("alice@example.com", agent.getStateVariable(sid, "email"));
		agent.logoff(sid);
		assertNull(agent.getStateVariable(sid, "email"));
	}

	@Test
	public void stateObjectsAreSetAndRead() throws Exception {
		// The call sets up the fixture. The session made through PTServer.getInstance() is then
		// used through getExtendedInstance(), so both accessors must reach the same sessions.
		StandInFixture.agent();
		IExtendedAgent agent = PTServer.getExtendedInstance();
		String sid = PTServer.getInstance().newSession("127.0.0.1");
		agent.setStateObject(sid, "cart", new Integer[] { 1, 2 });
		assertArrayEquals(new Integer[] { 1, 2 }, (Integer[]) agent.getStateObject(sid, "cart"));
		assertEquals(Arrays.asList("cart"), Arrays.asList(agent.getStateObjectKeys(sid)));
	}

	@Test
	public void stateOfAnUnknownSessionIsNotFound() throws Exception {
		IPTServer agent = StandInFixture.agent();
		try {
			agent.getStateVariable("0001000101" + "7F000001" + "0000000000000001", "country");
			fail();
		} catch (PTException e) {
			assertTrue(e.getMessage().startsWith("Cannot find session"));
		}
	}
}
