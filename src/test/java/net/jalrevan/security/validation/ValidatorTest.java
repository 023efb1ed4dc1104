/*
 * Checks the dispatcherLogin validator that UidPwdLoginValidator registers: a user name with a
 * password passes, and a missing, blank or scripted user name is refused with error code 1002 and
 * its message.
 */
package net.jalrevan.security.validation;

import static org.junit.Assert.*;

import org.junit.Test;

import net.jalrevan.security.validation.pool.ValidatorFactory;

public class ValidatorTest {
	private static FieldValidator dispatcherLogin() throws ValidatorException {
		UidPwdLoginValidator.register();
		return ValidatorFactory.getInstance().createValidator("dispatcherLogin");
	}

	@Test
	public void goodUserNamePasses() throws Exception {
		assertEquals(Boolean.TRUE, dispatcherLogin().validateFields("dispatcherLogin", new Object[] { "alice", "secret" }));
	}

	@Test
	public void missingOrScriptedUserNameIsRefused() throws Exception {
		assertRefused(null, "A valid USERNAME is required");
		assertRefused("  ", "A valid USERNAME is required");
		assertRefused("<b>alice</b>", "USERNAME contains characters that are not allowed");
		assertRefused("javascript", "USERNAME contains characters that are not allowed");
	}

	/**
	 * Passes the user name alone, and fails the test if no ValidatorException is thrown.
	 */
	private static void assertRefused(String userName, String message) throws Exception {
		try {
			dispatcherLogin().validateFields("dispatcherLogin", new Object[] { userName });
			fail(userName);
		} catch (ValidatorException e) {
			assertEquals(1002, e.getErrorCode());
			assertEquals(message, e.getMessage());
		}
	}
}
