/*
 * Drives an IPTServer agent from StandInFixture.agent() through encrypted site-to-site session
 * cookies, cross-domain sessions, the transaction log, delayed logoff and status text pages. Tests
 * that add a PTListener or change a StandInData setting undo it in a finally block, so later tests
 * start with the original settings. Where effects arrive later, the checks wait on a
 * CountDownLatch or poll with a time bound instead of asserting at once.
 */
package dk.melnovex.security.passticket;

import static org.junit.Assert.*;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import standin.StandInData;
import standin.StandInFixture;

/**
 * Data exchange between sites, cross-domain sessions, the transaction log, the controller's cache
 * flush and the status pages.
 */
public class ExchangeAgentTest {
	@Test
	public void encryptedSessionCookieGivesBackTheSession() throws Exception {
		IPTServer agent = StandInFixture.agent();
		String sid = agent.newSession("127.0.0.1");
		agent.logon(sid, "bob", "builder");
		// The cookie is bound to the site pair. Decrypting with the same pair gives back the
		// session and user, while a different second site is refused.
		String cookie = agent.getEncryptedSessionCookie(sid, "/shop", "siteA", "siteB");
		DataExchangeCookie back = agent.decryptEncryptedSessionCookie(cookie, "siteA", "siteB");
		assertEquals(sid, back.getSessionID());
		assertEquals("bob", back.getUserid());
		try {
			agent.decryptEncryptedSessionCookie(cookie, "siteA", "siteC");
			fail();
		} catch (PTException expected) {
		}
		// The timer covers the malformed-cookie refusal and a following data lookup, so both
		// together must finish within one second.
		long start = System.currentTimeMillis();
		try {
			agent.decryptEncryptedSessionCookie("not a cookie!", "siteA", "siteB");
			fail();
		} catch (PTException expected) {
		}
		// getData is reached through the IAgent interface, hence the cast.
		assertEquals("DKK", ((IAgent) agent).getData("currency.DK"));
		assertTrue(System.currentTimeMillis() - start < 1000);
	}

	@Test
	public void crossDomainSessionCarriesTheUser() throws Exception {
		IPTServer agent = StandInFixture.agent();
		String sid = agent.newSession("10.1.1.1");
		agent.logon(sid, "alice", "secret");
		String cross = agent.getCrossDomainSession(sid, "shop.example", "bank.example");
		// The cross-domain id is a different session id, but it maps to the same user and client
		// IP.
		assertNotEquals(sid, cross);
		assertEquals("alice", agent.getUser(cross));
		assertEquals("10.1.1.1", agent.getUserIP(cross));
	}

	@Test
	public void transactionLogIsRecordedInTheSession() throws Exception {
		IPTServer agent = StandInFixture.agent();
		String sid = agent.newSession("127.0.0.1");
		// Logging before logon is refused; after logon the same call is accepted.
		try {
			agent.logToTransactionLog(sid, "payment", "100 DKK", true);
			fail();
		} catch (PTException expected) {
		}
		agent.logon(sid, "alice", "secret");
		agent.logToTransactionLog(sid, "payment", "100 DKK", true);
		assertTrue(recorded(agent, sid, "@Signed payment: 100 DKK"));
	}

	/** Whether the session's history ends with the entry within 5 seconds; the log is sent without reply. */
	private static boolean recorded(IPTServer agent, String sid, String entry) throws Exception {
		// The loop makes up to 50 tries 100 ms apart, about 5 seconds. clearCache runs before each
		// read so the history is not taken from what the agent already holds.
		for (int i = 0; i < 50; i++, Thread.sleep(100)) {
			((PTAgentImpl) agent).clearCache();
			Vector history = agent.getUserObject(sid).getHistory();
			// The emptiness check comes first because Vector.lastElement throws
			// NoSuchElementException on an empty vector.
			if (!history.isEmpty() && history.lastElement().toString().endsWith(entry))
				return true;
		}
		return false;
	}

	@Test
	public void controllerFlushTellsTheListener() throws Exception {
		IPTServer agent = StandInFixture.agent();
		String sid = agent.newSession("127.0.0.1");
		agent.logon(sid, "bob", "builder");
		CountDownLatch loggedOff = new CountDownLatch(1);
		PTListener listener = new PTListener() {
			public void userLoggedOff(String id) {
				// Only this session releases the latch, so logoffs of other sessions do not count.
				if (id.equals(sid))
					loggedOff.countDown();
			}
			public void userLoggedOn(String id) {
			}
			public void sessionCreated(String id) {
			}
			public void sessionRemoved(String id, boolean expired) {
			}
		};
		agent.addPTListener(listener);
		// A delay of 0 seconds lets the controller log off almost at once. The returned old value
		// is put back in finally.
		String old = StandInData.set("controller.delayedLogoffSeconds", "0");
		try {
			agent.delayedLogoff(sid);
			// Right after delayedLogoff the session is still logged on; the logoff shows up only
			// through the listener.
			assertTrue(agent.isLoggedOn(sid));
			assertTrue(loggedOff.await(5, TimeUnit.SECONDS));
			assertFalse(agent.isLoggedOn(sid));
		} finally {
			StandInData.set("controller.delayedLogoffSeconds", old);
			agent.removePTListener(listener);
		}
	}

	@Test
	public void logoffAndRemovalReachAnotherAgentHoldingTheSession() throws Exception {
		IPTServer agent = StandInFixture.agent();
		// A second agent with its own name connects to the same port, so it sees changes made by
		// the first.
		PTAgentImpl other = new PTAgentImpl("webserver1", "127.0.0.1:" + StandInFixture.standIn().getPort(), null);
		other.init();
		try {
			String sid = agent.newSession("127.0.0.1");
			agent.logon(sid, "bob", "builder");
			assertTrue(other.isLoggedOn(sid));
			// The latch needs two events, one logoff and one removal, and events for any session
			// id count.
			CountDownLatch heard = new CountDownLatch(2);
			other.addPTListener(new PTListener() {
				public void userLoggedOff(String id) {
					heard.countDown();
				}
				public void userLoggedOn(String id) {
				}
				public void sessionCreated(String id) {
				}
				public void sessionRemoved(String id, boolean expired) {
					heard.countDown();
				}
			});
			agent.logoff(sid);
			assertFalse(other.isLoggedOn(sid));
			agent.removeSession(sid);
			assertTrue(heard.await(5, TimeUnit.SECONDS));
			assertFalse(other.isValid(sid));
		} finally {
			// The second agent is shut down in finally so it does not keep running after the test.
			other.doShutdown();
		}
	}

	@Test
	public void statusPagesShowEachAction() throws Exception {
		PTAgentImpl agent = (PTAgentImpl) StandInFixture.agent();
		// Checking a permission first fills the ACL cache, so the ACL pages have an orders entry
		// to show.
		agent.checkPermission(agent.logonWithPWUIDCache("alice", "secret"), "orders.write");
		assertTrue(agent.getStatusText("metrics").contains("ACL cache size"));
		assertTrue(agent.getStatusText("agentdetails").contains("Agent details"));
		assertTrue(agent.getStatusText("sessioncontrollerconnection").contains("Session controller connection status"));
		assertTrue(agent.getStatusText("accesscontrol").contains("Access control information"));
		assertTrue(agent.getStatusText("threads").contains("Threads running in this JVM"));
		assertTrue(agent.getStatusText("showaclentries").contains("orders"));
		assertTrue(agent.getStatusText("resetaclcache").contains("ACL entries"));
		assertTrue(agent.getStatusText("resetsessioncache").contains("ACL entries"));
	}
}
