/*
 * Tests the static LogContext logger by registering an in-memory stream before each test,
 * capturing what it writes and comparing that text with expected "[LEVEL] message" lines. They
 * check how each logging method maps to a level, how setLevel filters output, how isDebug tracks
 * the level, and that deregistering affects only the given stream. LogContext keeps its level
 * between tests, so each test sets its own level first.
 */
package com.renranor.commons.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Level;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LogContextTest {
	/**
	 * Expected lines end with the platform line separator, so the assertions hold on any OS.
	 */
	private static final String NL = System.lineSeparator();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Before
	public void register() {
		LogContext.registerOutputStream(out);
	}

	@After
	public void deregister() {
		// Without deregistering, later tests would keep writing into this test's stream.
		LogContext.deregisterOutputStream(out);
	}

	@Test
	public void logsEachLevelFormatted() {
		LogContext.setLevel(Level.TRACE);
		LogContext.info("info %d", 1);
		LogContext.fine("fine %s", "a");
		LogContext.finer("finer");
		LogContext.finest("finest %.1f", 2.5);
		// The assertion shows only the formatted message, with no exception text.
		LogContext.warning(new RuntimeException("x"), "warning %s", "b");
		// A message without arguments is printed as is, so the lone percent sign is not read as a
		// format code.
		LogContext.warning("100%");
		LogContext.severe(new RuntimeException("y"), "severe %d", 3);
		LogContext.severe("severe");
		assertEquals("[INFO] info 1" + NL + "[DEBUG] fine a" + NL + "[DEBUG] finer" + NL
				+ "[TRACE] finest 2.5" + NL + "[WARN] warning b" + NL + "[WARN] 100%" + NL
				+ "[ERROR] severe 3" + NL + "[ERROR] severe" + NL, out.toString());
	}

	@Test
	public void setLevelChangesThreshold() {
		LogContext.setLevel(Level.WARN);
		LogContext.info("info");
		LogContext.fine("fine");
		LogContext.finest("finest");
		LogContext.warning("warning");
		LogContext.severe("severe");
		assertEquals("[WARN] warning" + NL + "[ERROR] severe" + NL, out.toString());
		// Clearing the buffer makes the next assertion see only output written under DEBUG.
		out.reset();
		LogContext.setLevel(Level.DEBUG);
		LogContext.fine("fine");
		LogContext.finer("finer");
		// finest logs at TRACE, which is below DEBUG, so it is dropped.
		LogContext.finest("finest");
		assertEquals("[DEBUG] fine" + NL + "[DEBUG] finer" + NL, out.toString());
	}

	@Test
	public void isDebugFollowsLevel() {
		LogContext.setLevel(Level.INFO);
		assertFalse(LogContext.isDebug());
		LogContext.setLevel(Level.DEBUG);
		assertTrue(LogContext.isDebug());
	}

	@Test
	public void deregisterStopsOnlyThatStream() {
		LogContext.setLevel(Level.INFO);
		ByteArrayOutputStream other = new ByteArrayOutputStream();
		LogContext.registerOutputStream(other);
		LogContext.info("both");
		// Deregistering a stream that was never registered must change nothing for the streams
		// that are registered.
		LogContext.deregisterOutputStream(new ByteArrayOutputStream());
		LogContext.deregisterOutputStream(other);
		LogContext.info("one");
		assertEquals("[INFO] both" + NL, other.toString());
		assertEquals("[INFO] both" + NL + "[INFO] one" + NL, out.toString());
	}

	@Test
	public void deregisterLeavesStreamOpen() {
		PrintStream stream = new PrintStream(new ByteArrayOutputStream());
		LogContext.registerOutputStream(stream);
		LogContext.deregisterOutputStream(stream);
		stream.print("still open");
		// A false error flag shows the write succeeded after deregistration.
		assertFalse(stream.checkError());
	}
}
