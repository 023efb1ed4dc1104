/*
 * Checks the principal classes held in a JAAS Subject and several small helper rules: name
 * stripping, salt generation, and the parsing, copying and equality of user policy data.
 */
package com.fennotro.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.security.auth.Subject;

import org.junit.Test;

import com.fennotro.security.providers.SessionPrincipal;
import com.fennotro.security.providers.UserPrincipal;
import com.fennotro.util.CnStripper;

/** Principals for the application server, and the small rules the USI classes rest on. */
public class PrincipalsTest {
	@Test
	public void subjectCarriesTheUserAndTheSession() {
		Subject subject = new Subject();
		// The user principal also carries its session id, and both principal kinds must be found
		// by class in the same Subject.
		subject.getPrincipals().add(new UserPrincipal("alice", "sid-1"));
		subject.getPrincipals().add(new SessionPrincipal("sid-1"));
		UserPrincipal user = subject.getPrincipals(UserPrincipal.class).iterator().next();
		assertEquals("alice", user.getName());
		assertEquals("sid-1", user.getSessionID());
		assertEquals("sid-1", subject.getPrincipals(SessionPrincipal.class).iterator().next().getName());
	}

	@Test
	public void cnStripperKeepsNameAndUserId() {
		// Expected: blanks trimmed, text from the first comma on dropped, spaces turned into
		// underscores, and a bracketed ID tag cut down to its value.
		assertEquals("Jens_Hansen", CnStripper.strip(" Jens Hansen, Maersk, DK "));
		assertEquals("Jens_Hansen_JHA001", CnStripper.strip("Jens Hansen (Maersk Line ID:JHA001)"));
		assertEquals("Jens_Hansen_SAF01", CnStripper.strip("Jens Hansen (SAFID SAF01)"));
	}

	@Test
	public void extSaltHasTheAskedLengthOfDigits() {
		String salt = SaltManager.getExtSalt(8);
		assertTrue(salt, salt.matches("[0-9]{8}"));
	}

	@Test
	public void userPolicyDataSplitsEntityAndCustomerCodes() {
		UserPolicyData upd = new UserPolicyData();
		// The entity comes before '#'; the customer codes follow it, split on ';' with empty parts
		// dropped, and with no '#' there are none.
		upd.usiProtectedEntities = "E1#A;B;;C";
		assertEquals("E1", upd.getProtectedEntity());
		assertArrayEquals(new String[] { "A", "B", "C" }, upd.getAcceptedCustomerCodes());
		upd.usiProtectedEntities = "E1";
		assertEquals(0, upd.getAcceptedCustomerCodes().length);

		// A copy must equal and hash like the original until a field such as the role name
		// changes.
		UserPolicyData copy = upd.copy();
		assertEquals(upd, copy);
		assertEquals(upd.hashCode(), copy.hashCode());
		copy.usiRoleName = "shop:clerk";
		assertNotEquals(upd, copy);
	}
}
