/*
 * Checks what the permission log writes around one permission check. The class setup switches the
 * agent to the booking configuration, with permission logging on for ACLs matching data* and the
 * Log4j-backed log class, and logs on one session. logOfCheck captures the permission logger's
 * output while a check runs between a begin and an end log entry call. The configuration is
 * restored after the class.
 */
package com.fennotro.security.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fennotro.security.USIServerAPI;
import com.fennotro.security.dataauth.DataAuthRulesTest;

import dk.melnovex.security.passticket.IPTServer;
import standin.StandInData;
import standin.StandInFixture;

/**
 * The permission log around a permission check, as a web application writes it through
 * USIServerAPI with permissionLogClass and permissionLogCheckACLs in the agent's configuration.
 */
public class PermissionLogTest {
	private static Map<String, String> old;
	private static String fiona;

	@BeforeClass
	public static void configure() throws Exception {
		// The pattern data* is matched against ACL names, so dataSimple is logged and orders is
		// not.
		old = DataAuthRulesTest.useBookingApplication("permissionLogCheckACLs", "data*", "permissionLogClass", Log4jPermissionLog.class.getName());
		IPTServer agent = StandInFixture.agent();
		fiona = agent.newSession("127.0.0.1");
		agent.logon(fiona, "fiona", "falcon");
	}

	@AfterClass
	public static void restore() throws Exception {
		DataAuthRulesTest.restore(old);
	}

	/** What the permission category gets while the check runs. */
	private static String logOfCheck(String acl, Hashtable<String, String> data) throws Exception {
		StringWriter log = new StringWriter();
		// The %m%n layout keeps only the message and a line separator, matching the %n that ends
		// the expected text.
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
		Logger.getLogger("permission").addAppender(appender);
		try {
			USIServerAPI.setUSIToken(fiona);
			USIServerAPI.beginPermissionLogEntry(fiona, "fiona", acl);
			boolean granted = USIServerAPI.checkPermission(data, acl);
			USIServerAPI.endPermissionLogEntry(fiona, acl, granted);
		} finally {
			// The appender is removed in finally so the shared permission logger stops writing
			// into this test's writer even when a call throws.
			Logger.getLogger("permission").removeAppender(appender);
		}
		return log.toString();
	}

	@Test
	public void log4jPermissionLogWritesTheCheckedEntry() throws Exception {
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("Customer_Code", "C401");
		// The expected entry is the session id at its address, the outcome, then the checked ACL,
		// the data context, and the role-check and policy-check results.
		assertEquals(String.format("%s@127.0.0.1 - User fiona was granted access to dataSimple (Checked-ACL=dataSimple, "
				+ "DataContext - Customer_Code=C401, Role-Check=Success;Role=clerk, "
				+ "Policy-Check=customer:Success;Role=clerk,Data={DC(Customer_Code)=C401})%n", fiona), logOfCheck("dataSimple", data));
		data.put("Customer_Code", "C500");
		// With C500 the outcome turns to denied; only that phrase of the entry is checked.
		assertTrue(logOfCheck("dataSimple", data).contains("User fiona was denied access to dataSimple"));
		// ACLs that permissionLogCheckACLs does not name are not logged.
		assertEquals("", logOfCheck("orders", data));
	}

	@Test
	public void dummyPermissionLogWritesNothing() throws Exception {
		// Swapping the log class takes effect on the next check without a new logon; finally puts
		// the Log4j class back for the other test.
		StandInData.set("config.PTAgent.permissionLogClass", DummyPermissionLog.class.getName());
		try {
			Hashtable<String, String> data = new Hashtable<String, String>();
			data.put("Customer_Code", "C401");
			assertEquals("", logOfCheck("dataSimple", data));
		} finally {
			StandInData.set("config.PTAgent.permissionLogClass", Log4jPermissionLog.class.getName());
		}
	}
}
