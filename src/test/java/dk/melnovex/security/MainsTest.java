/*
 * Calls the main method of several command line classes inside this JVM and checks what they print
 * to System.out, using substring or regex matches. The run helper swaps System.out for a buffer
 * around each call. It restores the old stream in a finally block, so later tests and JUnit's own
 * output go to the real stream even when main throws. The last test feeds a password through
 * PasswordUtils' main, pulls the encoded form out of the printed text and reads it back with
 * PasswordUtils.getPassword.
 */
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
	/**
	 * Reflection looks up the public static main(String[]) that "java CLASS ARGS" would start, so
	 * a class without it fails here with NoSuchMethodException.
	 */
	private static String run(Class<?> program, String... args) throws Exception {
		Method main = program.getMethod("main", String[].class);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The buffer is wrapped with autoflush and UTF-8, and it is decoded with the same charset
		// on return, so non-ASCII text survives the round trip.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			// The cast to Object passes args as the single String[] argument; without it the array
			// would be spread as varargs and main would get the wrong argument count.
			main.invoke(null, (Object) args);
		} finally {
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	/** Other threads of the test JVM may print too, so the program's lines are looked for. */
	private static boolean printed(String output, String regex) {
		// find() rather than matches() lets the pattern sit anywhere in the output, between lines
		// printed by others.
		return java.util.regex.Pattern.compile(regex).matcher(output).find();
	}

	@Test
	public void versionsAndDatesArePrinted() throws Exception {
		assertTrue(run(Version.class).contains("System name:ibm\nCopyright:(c) Copyright 2001,2002,2003,2004 by Sample Vendor Ltd\n"));
		assertTrue(run(VersionUtil.class).contains("Archive: "));
		assertEquals("1.15", VersionUtil.getVersionInfo(org.apache.commons.codec.binary.Base64.class).getVersion());
		// The date line must be a three-letter day name, a comma, a two-digit day, a month
		// abbreviation, a two-digit year, a time and a zone token, ending the line.
		assertTrue(printed(run(dk.melnovex.security.utils.RFC822Date.class), "[A-Z][a-z]{2}, \\d\\d-[A-Z][a-z]{2}-\\d\\d \\d\\d:\\d\\d:\\d\\d \\S+\n"));
	}

	@Test
	public void utilityProgramsPrintTheirResult() throws Exception {
		assertTrue(run(dk.melnovex.security.utils.InetUtils.class).contains("192.168.255.255\n"));
		String threads = run(dk.melnovex.security.utils.ListAllRunningThreads.class);
		// The listing must include this test thread in its Thread.toString form, and a later line
		// must give the thread count.
		assertTrue(threads.contains(Thread.currentThread().toString()));
		assertTrue(printed(threads, "\nthread count \\d+\n"));
		assertTrue(run(dk.melnovex.security.acl.Permission.class).contains("true\n"));
		// The printed timing has digits and dots followed by us/call, and the true result must be
		// on the next line.
		assertTrue(printed(run(dk.melnovex.security.acl.UserAclEntry.class), "time:[0-9.]+us/call\ntrue\n"));
		// Three consecutive byte lines are required, and each value may be negative.
		assertTrue(printed(run(dk.melnovex.statistics.collector.StatIntervalValue.class), "(-?\\d+ bytes\n){3}"));
		assertTrue(run(dk.melnovex.security.passticket.credentials.CBTLiteConfirm.class).contains("Hello exampleco!\n"));
	}

	@Test
	public void passwordUtilsPrintsAFormItsOwnDecoderReads() throws Exception {
		String printed = run(PasswordUtils.class, "secret");
		assertTrue(printed.contains("PortalProtect password obfuscation\n"));
		String prefix = "Obfuscated password: ";
		// Pattern.quote keeps the label literal. The group takes the encoded value up to the line
		// end, so the printed form must contain no whitespace.
		java.util.regex.Matcher encoded = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(prefix) + "(\\S+)\n").matcher(printed);
		assertTrue(encoded.find());
		assertTrue(encoded.group(1).startsWith(PasswordUtils.PREFIX));
		assertEquals("secret", PasswordUtils.getPassword(encoded.group(1)));
		// A value without PasswordUtils.PREFIX comes back unchanged.
		assertEquals("plain", PasswordUtils.getPassword("plain"));
	}
}
