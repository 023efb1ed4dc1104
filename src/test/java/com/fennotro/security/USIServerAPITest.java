/*
 * Drives USIServerAPI as a web application would: open a session for a client address, log a user
 * on, make that session the current token with setUSIToken, then use the static calls that take no
 * session id. The agent connection is fetched once before all tests. Tests that need application
 * rules switch them in with DataAuthRulesTest.useBookingApplication and put the old map back in
 * finally, so other tests keep the original rules.
 */
package com.fennotro.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fennotro.security.dataauth.DataAuthRulesTest;
import com.fennotro.security.dto.PersonId;

import dk.melnovex.security.passticket.IPTServer;
import standin.StandInFixture;

/** USIServerAPI as a web application uses it: the session's token set, then the static calls. */
public class USIServerAPITest {
	/**
	 * Shared by all tests and set once before them; it is read only to check which agreement a
	 * logon selected.
	 */
	private static IPTServer agent;

	@BeforeClass
	public static void joinAgent() throws Exception {
		agent = StandInFixture.agent();
	}

	/**
	 * Order matters: the session must exist before logon, and setUSIToken afterwards makes it the
	 * session that the no-argument static calls read.
	 */
	private static String logon(String user, String password) throws Exception {
		String sid = USIServerAPI.newSession("127.0.0.1");
		USIServerAPI.logon(sid, AuthTypes.AUTHTYPE_MAERSK_UIDPW, user, password);
		USIServerAPI.setUSIToken(sid);
		return sid;
	}

	@Test
	public void logonAndLogoff() throws Exception {
		String sid = logon("alice", "secret");
		assertTrue(USIServerAPI.isLoggedOn(sid));
		assertEquals("Alice Andersen", USIServerAPI.getCn());
		// Logoff of the current token is expected to end this very session, and a wrong password
		// must raise USIException.
		USIServerAPI.logoff();
		assertFalse(USIServerAPI.isLoggedOn(sid));
		try {
			USIServerAPI.logon(sid, AuthTypes.AUTHTYPE_MAERSK_UIDPW, "alice", "wrong");
			fail("wrong password taken");
		} catch (USIException expected) {
		}
		// The cached logon is expected to return the same value for the same credentials. The
		// impersonation token names the user given first, not the user whose password follows.
		String cached = USIServerAPI.logonWithPWUIDCache("bob", "builder");
		assertEquals(cached, USIServerAPI.logonWithPWUIDCache("bob", "builder"));
		assertEquals("Bob Berg", USIServerAPI.getCnFromToken(USIServerAPI.impersonateLogon("bob", "alice", "secret", "10.0.0.7")));
	}

	@Test
	public void logonWithAProfileOrTheCarriersProfile() throws Exception {
		Map<String, String> old = DataAuthRulesTest.useBookingApplication();
		try {
			String sid = USIServerAPI.newSession("127.0.0.1");
			// The last argument picks a profile directly; logonWithCarrier looks one up by carrier
			// code instead, and a code with no profile must fail.
			USIServerAPI.logon(sid, AuthTypes.AUTHTYPE_MAERSK_UIDPW, "carol", "crane", null, "P2");
			assertEquals("P2", agent.getAgreementID(sid));
			USIServerAPI.logonWithCarrier(sid, AuthTypes.AUTHTYPE_MAERSK_UIDPW, "carol", "crane", null, "SAFM");
			assertEquals("P1", agent.getAgreementID(sid));
			try {
				USIServerAPI.logonWithCarrier(sid, AuthTypes.AUTHTYPE_MAERSK_UIDPW, "carol", "crane", null, "NOCARRIER");
				fail("no profile for that carrier");
			} catch (USIException expected) {
			}
		} finally {
			DataAuthRulesTest.restore(old);
		}
	}

	@Test
	public void identityComesFromTheSessionsState() throws Exception {
		String sid = logon("alice", "secret");
		assertEquals("alice@example.com", USIServerAPI.getEmail());
		assertEquals("Andersen; Alice", USIServerAPI.getName());
		assertEquals("Copenhagen", USIServerAPI.getCity());
		assertEquals("DK", USIServerAPI.getCountry());
		assertEquals("Finance", USIServerAPI.getWorkGroup());
		assertEquals("internal", USIServerAPI.getUserType(sid));
		assertEquals("GA0001", USIServerAPI.getGaPersonId());
		assertArrayEquals(new String[] { "C100", "C101" }, USIServerAPI.getCustomerCodes(null));
		assertTrue(USIServerAPI.isInternalUser());
		assertEquals("Alice_Andersen", USIServerAPI.getLoggedOnPrincipal());
		assertTrue(USIServerAPI.isPasswordExpiryAlertSet(sid));
		assertFalse(USIServerAPI.isChangePasswordAlertSet(sid));
		assertTrue(USIServerAPI.isPwdChangeOnLogonAlertSet(sid));

		// The person id is filled by user kind: an internal user by GA user id, and a user logged
		// on with additional security by SCV person id and office name.
		PersonId internal = USIServerAPI.getPersonID();
		assertEquals(UserType.GAUserID, internal.getUserType());
		assertEquals("GA0001", internal.getGaUserId());
		assertEquals(AuthType.AUTHTYPE_MAERSK_UIDPW, internal.getAuthenticationType());
		// The explicit form reads the given session; the inner logon also moves the current token
		// to that session.
		PersonId web = USIServerAPI.getPersonID(logon("fiona", "falcon"));
		assertEquals(UserType.SCVPersonID, web.getUserType());
		assertEquals("SCV400", web.getScvPersonId());
		assertEquals("Copenhagen", web.getOfficeName());
		assertEquals(AuthType.AUTHTYPE_LOGIN_WITH_ADDITIONAL_SECURITY, web.getAuthenticationType());
	}

	@Test
	public void permissionChecksInEachForm() throws Exception {
		String bob = logon("bob", "builder");
		String alice = logon("alice", "secret");
		// The forms without a session id use the current token, which is the second logon. The
		// Hashtable forms add a data map, empty here, and give the same answers.
		assertTrue(USIServerAPI.checkPermission("orders.write"));
		assertFalse(USIServerAPI.checkPermission(bob, "orders.write"));
		assertTrue(USIServerAPI.checkPermission(new Hashtable<String, String>(), "orders.write"));
		assertFalse(USIServerAPI.checkPermission(bob, new Hashtable<String, String>(), "orders.write"));
		assertFalse(USIServerAPI.checkPermission(alice, "payroll.read"));
		// An ACL that is not defined is permitted.
		assertTrue(USIServerAPI.checkPermission("nosuchacl.read"));
	}

	@Test
	public void taskAccessThroughMaerskValidator() throws Exception {
		Map<String, String> old = DataAuthRulesTest.useBookingApplication();
		try {
			logon("fiona", "falcon");
			// An unknown task is expected to be allowed, while a known task is refused to a user
			// who lacks it.
			assertTrue(USIServerAPI.isTaskAccessAllowed("book"));
			assertTrue(USIServerAPI.isTaskAccessAllowed("nosuchtask"));
			logon("carol", "crane");
			assertFalse(USIServerAPI.isTaskAccessAllowed("book"));
		} finally {
			DataAuthRulesTest.restore(old);
		}
	}

	@Test
	public void userPolicyDataOfTheSession() throws Exception {
		logon("fiona", "falcon");
		// With no argument every policy entry of the session is returned, four here; with an
		// argument, only the matching entry.
		assertEquals(4, USIServerAPI.readUserPolicyData().length);
		UserPolicyData[] brt = USIServerAPI.readUserPolicyData("BRT");
		assertEquals(1, brt.length);
		assertEquals("B1,B2", brt[0].getUsiProtectedEntities());
	}

	@Test
	public void dataFromTheServer() throws Exception {
		assertEquals("DKK", USIServerAPI.getData("currency.DK"));
	}

	@Test
	public void directoryLookupsAndSigningThroughTheServersServices() throws Exception {
		String sid = logon("alice", "secret");
		assertEquals("Alice Andersen", USIServerAPI.getCn("GA0001"));
		assertEquals("Alice Andersen", USIServerAPI.getCnByPersonID("P-4711"));
		// An unknown GA id is expected to give null rather than an exception.
		assertNull(USIServerAPI.getCn("GA9999"));
		// The signing result is expected to be SAML text that names the user and carries a
		// signature value.
		String token = USIServerAPI.requestSigning("alice", "example.com", sid, "https://127.0.0.1/app", "POST");
		assertTrue(token, token.contains("<saml:NameID>alice</saml:NameID>") && token.contains("SignatureValue"));
	}

	@Test
	public void permissionOfAnotherUserByNameOrLoggedOnPrincipal() throws Exception {
		// This test makes no logon before these checks: the user is named directly, and an unknown
		// name is refused.
		assertTrue(USIServerAPI.checkPermissionByCN("alice", "orders.write"));
		assertFalse(USIServerAPI.checkPermissionByCN("bob", "orders.write"));
		assertFalse(USIServerAPI.checkPermissionByCN("nobody", "orders.read"));
		logon("bob", "builder");
		assertTrue(USIServerAPI.checkPermissionByLoggedOnPrincipal("bob", "orders.read"));
		assertFalse(USIServerAPI.checkPermissionByLoggedOnPrincipal("bob", "orders.write"));
		assertFalse(USIServerAPI.checkPermissionByLoggedOnPrincipal("nobody", "orders.read"));
		logon("alice", "secret");
		// Names read back from the current session are accepted by both checks.
		assertTrue(USIServerAPI.checkPermissionByCN(USIServerAPI.getCn(), "orders.write"));
		assertTrue(USIServerAPI.checkPermissionByLoggedOnPrincipal(USIServerAPI.getLoggedOnPrincipal(), "orders.write"));
	}

	@Test
	public void permissionForProtectedData() throws Exception {
		Map<String, String> old = DataAuthRulesTest.useBookingApplication();
		try {
			// One protected customer code. The current token's user may see it, while the other
			// user, checked through an explicit session, may not.
			Map<String, String> vip = Collections.singletonMap("Customer_Code", "C999");
			logon("alice", "secret");
			assertTrue(USIServerAPI.checkPermissionForData(vip));
			assertFalse(USIServerAPI.checkPermissionForData(logon("bob", "builder"), vip));
		} finally {
			DataAuthRulesTest.restore(old);
		}
	}
}
