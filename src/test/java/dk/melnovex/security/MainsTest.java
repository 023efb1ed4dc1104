package dk.melnovex.security;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.Test;

import dk.melnovex.security.utils.PasswordUtils;
import net.jalrevan.security.common.util.VersionUtil;

/** Runs the command line programs as "java CLASS ARGS" does and reads what they print. */
public class MainsTest {
	private static String run(Class<?> program, String... args) throws Exception {
		Method main = program.getMethod("main", String[].class);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			main.invoke(null, (Object) args);
		} finally {
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	@Test
	public void versionsAndDatesArePrinted() throws Exception {
		assertTrue(run(Version.class).startsWith("System name:ibm\nCopyright:(c) Copyright 2001,2002,2003,2004 by Sample Vendor Ltd\n"));
		assertTrue(run(VersionUtil.class).startsWith("Archive: "));
		assertEquals("1.15", VersionUtil.getVersionInfo(org.apache.commons.codec.binary.Base64.class).getVersion());
		assertTrue(run(dk.melnovex.security.utils.RFC822Date.class).matches("[A-Z][a-z]{2}, \\d\\d-[A-Z][a-z]{2}-\\d\\d \\d\\d:\\d\\d:\\d\\d \\S+\n"));
	}

	@Test
	public void utilityProgramsPrintTheirResult() throws Exception {
		assertTrue(run(dk.melnovex.security.utils.InetUtils.class).startsWith("192.168.255.255\n"));
		String threads = run(dk.melnovex.security.utils.ListAllRunningThreads.class);
		assertTrue(threads.contains(Thread.currentThread().toString()));
		assertTrue(threads.matches("(?s).*\nthread count \\d+\n"));
		assertEquals("true\n", run(dk.melnovex.security.acl.Permission.class));
		assertTrue(run(dk.melnovex.security.acl.UserAclEntry.class).matches("time:[0-9.]+us/call\ntrue\n"));
		assertTrue(run(dk.melnovex.statistics.collector.StatIntervalValue.class).matches("(-?\\d+ bytes\n){3}"));
		assertEquals("Hello exampleco!\n", run(dk.melnovex.security.passticket.credentials.CBTLiteConfirm.class));
	}

	@Test
	public void passwordUtilsPrintsAFormItsOwnDecoderReads() throws Exception {
		String printed = run(PasswordUtils.class, "secret");
		String prefix = "PortalProtect password obfuscation\n\nObfuscated password: ";
		assertTrue(printed.startsWith(prefix + PasswordUtils.PREFIX));
		assertEquals("secret", PasswordUtils.getPassword(printed.substring(prefix.length()).trim()));
		assertEquals("plain", PasswordUtils.getPassword("plain"));
	}
}
