/*
 * Checks the agent's answers on permissions, groups, URLs, directory lists and data policies,
 * under the default validator and under validators switched in by class name. The switch goes
 * through the StandInData key VALIDATOR. agentWith saves the old value and sets a flag, and
 * restoreValidator puts the value back after each test only when the flag is set. Sessions come
 * from the static logon helper, which opens and logs on a fresh session on every call.
 */
package dk.melnovex.security.passticket;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import dk.melnovex.security.acl.Group;
import dk.melnovex.security.acl.Permission;
import dk.melnovex.security.authorization.client.GroupEntry;
import standin.StandInData;
import standin.StandInFixture;

/** ACL permission checks through each validator, groups, URLs, directory lists, data. */
public class PermissionAgentTest {
	private static final String VALIDATOR = "config.PTAgent.agentvalidator";
	/**
	 * JUnit 4 makes a new instance for each test method, so the flag starts false in every test.
	 */
	private boolean switched;
	private String oldValidator;

	/** The agent checks through this validator until the test ends. */
	private IPTServer agentWith(String validator) throws Exception {
		// The setting changes before the agent is fetched, so the agent's checks run through the
		// new validator.
		oldValidator = StandInData.set(VALIDATOR, validator);
		switched = true;
		return StandInFixture.agent();
	}

	@After
	public void restoreValidator() throws Exception {
		// In tests that never switched, oldValidator is still null, so nothing is written back.
		if (switched)
			StandInData.set(VALIDATOR, oldValidator);
	}

	private static String logon(String user, String password) throws Exception {
		IPTServer agent = StandInFixture.agent();
		String sid = agent.newSession("127.0.0.1");
		agent.logon(sid, user, password);
		return sid;
	}

	@Test
	public void defaultValidatorGrantsByUserGroupAndCustomer() throws Exception {
		IPTServer agent = StandInFixture.agent();
		String alice = logon("alice", "secret"), bob = logon("bob", "builder");
		assertTrue(agent.checkPermission(alice, "orders.write"));
		assertFalse(agent.checkPermission(bob, "orders.write"));
		assertTrue(agent.checkPermission(bob, "orders.read"));
		assertFalse(agent.checkPermission(alice, "payroll.read"));
		// An unknown ACL raises AclNotFoundException rather than returning false.
		try {
			agent.checkPermission(alice, "nosuchacl.read");
			fail();
		} catch (AclNotFoundException expected) {
		}
	}

	@Test
	public void pdValidatorGrantsListedUsers() throws Exception {
		IPTServer agent = agentWith(PDValidator.class.getName());
		assertTrue(agent.checkPermission(logon("carol", "crane"), "read.orders"));
		assertFalse(agent.checkPermission(logon("alice", "secret"), "read.orders"));
		assertTrue(agent.isMemberOfGroup(logon("alice", "secret"), "staff"));
	}

	@Test
	public void localSecurityValidatorGrantsBySessionAcls() throws Exception {
		IPTServer agent = agentWith(LocalSecurityValidator.class.getName());
		assertTrue(agent.checkPermission(logon("alice", "secret"), "/shop/cart"));
		assertFalse(agent.checkPermission(logon("bob", "builder"), "/shop/cart"));
		assertFalse(agent.isMemberOfGroup(logon("alice", "secret"), "nosuchgroup"));
		// The everyone group has no EXECUTE permission on the same path.
		assertFalse(Group.everyone().checkPermission("/shop/cart", new Permission(Permission.EXECUTE)));
	}

	@Test
	public void maerskValidatorGrantsByRoleOfTheActiveProfile() throws Exception {
		// The validator is named by a class-name string rather than a class literal.
		IPTServer agent = agentWith("com.fennotro.security.providers.MaerskValidator");
		assertTrue(agent.checkPermission(logon("carol", "crane"), "orders"));
		assertFalse(agent.checkPermission(logon("bob", "builder"), "orders"));
		assertFalse(agent.checkPermission(logon("alice", "secret"), "orders"));
	}

	@Test
	public void groupsComeFromTheUsersThatNameThem() throws Exception {
		IPTServer agent = StandInFixture.agent();
		String alice = logon("alice", "secret");
		assertTrue(agent.isMemberOfGroup(alice, "admin"));
		assertFalse(agent.isMemberOfGroup(alice, "customers"));
		// The group order matters here: staff comes before admin.
		assertEquals(Arrays.asList("staff", "admin"), Arrays.asList(agent.getUserGroups(alice)));
		GroupEntry staff = agent.getGroup("staff", null);
		assertEquals(Arrays.asList("alice"), staff.getMembers());
		assertEquals("Employees", staff.getDescription());
		assertNull(agent.getGroup("nosuchgroup", null));
		assertEquals(3, agent.getAvailableGroups(null).length);
	}

	@Test
	public void urlsAreAllowedToTheirPrincipals() throws Exception {
		IPTServer agent = StandInFixture.agent();
		String alice = logon("alice", "secret"), bob = logon("bob", "builder");
		assertTrue(agent.isURLAllowed(alice, null, "/admin/users"));
		assertFalse(agent.isURLAllowed(bob, null, "/admin/users"));
		assertTrue(agent.isURLAllowed(bob, null, "/reports/daily"));
		assertTrue(agent.isURLAllowed(bob, null, "/public/index.html"));
		// The last URL is allowed to a user without rights although only two URLs are protected,
		// so unprotected URLs are open.
		assertEquals(2, agent.getProtectedURLs(null).length);
	}

	@Test
	public void directoryListsAclsAndUsers() throws Exception {
		IPTServer agent = StandInFixture.agent();
		assertEquals("orders", agent.getACL("orders", null).getName());
		assertNull(agent.getACL("nosuchacl", null));
		assertEquals("timesheet", agent.getACL("timesheet", null).getName());
		// With no filter the agent lists 14 ACLs. The hr filter returns a list whose fourth entry
		// is timesheet, and the crm filter returns three.
		assertEquals(14, agent.getAvailableACLs(null).length);
		assertEquals("timesheet", agent.getAvailableACLs("hr")[3].getName());
		assertEquals(3, agent.getAvailableACLs("crm").length);
		// The user search takes wildcard patterns and a group filter. A fourth argument of 2 gives
		// two users, and a pattern with an unbalanced parenthesis gives an empty array instead of
		// an exception.
		assertEquals("alice", agent.getAvailableUsers("al*", null, null, 0, null, 0)[0].getUserid());
		assertEquals(1, agent.getAvailableUsers("*", "staff", null, 0, null, 0).length);
		assertEquals(2, agent.getAvailableUsers("*", null, null, 2, null, 0).length);
		assertEquals(0, agent.getAvailableUsers("al(*", null, null, 0, null, 0).length);
	}

	@Test
	public void protectedDataNeedsThePolicyOfItsInstance() throws Exception {
		IPTServer agent = agentWith("com.fennotro.security.providers.MaerskValidator");
		// The data-policy check is switched on only inside the try and restored in finally.
		String oldCheck = StandInData.set("config.PTAgent.pdi.check.enabled", "true");
		try {
			Map<String, String> vip = Collections.singletonMap("Customer_Code", "C999");
			// Customer C999 maps to the level2 policy. One user passes it and another is refused,
			// yet that refused user may still see customer C200.
			assertEquals("level2", agent.getProtectedDataInstances(Arrays.asList(vip)).get(0).getDataPolicy().getPolicyName());
			assertTrue(agent.checkPermissionForData(logon("alice", "secret"), vip));
			assertFalse(agent.checkPermissionForData(logon("bob", "builder"), vip));
			assertTrue(agent.checkPermissionForData(logon("bob", "builder"), Collections.singletonMap("Customer_Code", "C200")));
		} finally {
			StandInData.set("config.PTAgent.pdi.check.enabled", oldCheck);
		}
	}
}
