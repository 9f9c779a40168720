/*
 * Static logging facade that sends every message through one SLF4J logger, tagging each with a
 * marker named after its severity and mapping those severities onto SLF4J info, debug, trace, warn
 * and error calls. Messages go through String.format only when arguments are given. When the bound
 * logger is logback's, callers can change its level at runtime and attach or detach extra output
 * streams through a private appender that leaves the caller's stream open.
 */
package com.renranor.commons.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import ch.qos.logback.core.layout.EchoLayout;

import java.io.OutputStream;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public final class LogContext {
	private static final Logger LOGGER = LoggerFactory.getLogger(LogContext.class);
	
	/**
	 * Markers are fetched once from MarkerFactory; FINE and FINER both log at debug and FINEST at
	 * trace, so only the marker tells them apart.
	 */
	private static enum MarkerLevel {
		SEVERE (MarkerFactory.getMarker("SEVERE")), 
		WARNING (MarkerFactory.getMarker("WARNING")), 
		INFO (MarkerFactory.getMarker("INFO")), 
		FINE (MarkerFactory.getMarker("FINE")), 
		FINER (MarkerFactory.getMarker("FINER")), 
		FINEST (MarkerFactory.getMarker("FINEST"));
		
		private Marker marker;
		private MarkerLevel(Marker marker) {
			this.marker = marker;
		}
		public Marker getMarker() {
			return marker;
		}
	};
	
	private LogContext() {}
	
	/**
	 * Null or empty args return the text untouched, so format("100%") yields "100%" instead of
	 * failing, while format("%d%%", 5) yields "5%".
	 */
	private static String format(final String format, final Object... args) {
		return args == null || args.length < 1 ? 
				format :
				String.format(format, args);
	}

	public static void setLevel(Level level) {
		try {
			Class<?> logbackLogger = Class.forName("ch.qos.logback.classic.Logger");
			// The isInstance check guards the cast: with a non-logback SLF4J binding the call
			// quietly does nothing.
			if (logbackLogger.isInstance(LOGGER)) {
				// Set logback level
				ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LOGGER;
				logger.setLevel(level);
			}
		} catch (ClassNotFoundException ex) {
			// The failure is reported through this same facade's logger.
			LogContext.warning(ex, "Wasn't able to set logging level to %s due to classpath issue.", level);
		}
	}
	
	public static void registerOutputStream(OutputStream out) {
		try {
			Class<?> logbackLogger = Class.forName("ch.qos.logback.classic.Logger");
			if (logbackLogger.isInstance(LOGGER)) {
				ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LOGGER;
				// Each call adds a new appender, so registering the same stream twice duplicates
				// its output.
				logger.addAppender(new OutputStreamLogAppender(logger, out));
			}
		} catch (ClassNotFoundException ex) {
			LogContext.warning(ex, "Wasn't able to register additional output stream due to classpath issue.");
		}
	}
	
	public static void deregisterOutputStream(OutputStream out) {
		try {
			Class<?> logbackLogger = Class.forName("ch.qos.logback.classic.Logger");
			if (logbackLogger.isInstance(LOGGER)) {
				ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LOGGER;
				Iterator<Appender<ILoggingEvent>> it = logger.iteratorForAppenders();
				while (it.hasNext()) {
					Appender<ILoggingEvent> appender = it.next();
					if ((appender instanceof OutputStreamAppender) && 
							((OutputStreamAppender<?>) appender).getOutputStream() == out) {
						logger.detachAppender(appender);
						// Only the first match is detached and stopped; the break ends iteration
						// right after the detach.
						appender.stop();
						break;
					}
				}
			}
		} catch (ClassNotFoundException ex) {
			LogContext.warning(ex, "Wasn't able to deregister additional output stream due to classpath issue.");
		}
	}
	
	public static boolean isDebug() {
		return LOGGER.isDebugEnabled();
	}
	
	public static void info(String format, Object... args) {
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(MarkerLevel.INFO.getMarker(), format(format, args));
		}
	}
	
	public static void fine(String format, Object... args) {
		// Passing the marker to the enabled check lets a marker-aware backend filter FINE and
		// FINER separately.
		if (LOGGER.isDebugEnabled(MarkerLevel.FINE.getMarker())) {
			LOGGER.debug(MarkerLevel.FINE.getMarker(), format(format, args));
		}
	}
	
	public static void finer(String format, Object... args) {
		if (LOGGER.isDebugEnabled(MarkerLevel.FINER.getMarker())) {
			LOGGER.debug(MarkerLevel.FINER.getMarker(), format(format, args));
		}
	}
	
	public static void finest(String format, Object... args) {
		if (LOGGER.isTraceEnabled(MarkerLevel.FINEST.getMarker())) {
			LOGGER.trace(MarkerLevel.FINEST.getMarker(), format(format, args));
		}
	}
	
	public static void warning(final Throwable ex, final String format, final Object... args) {
		// The throwable goes last and outside the formatted text, so the backend can print its
		// stack trace.
		LOGGER.warn(MarkerLevel.WARNING.getMarker(), format(format, args), ex);
	}
	
	public static void warning(final String format, final Object... args) {
		LOGGER.warn(MarkerLevel.WARNING.getMarker(), format(format, args));
	}
	
	public static void severe(final Throwable ex, final String format, final Object... args) {
		LOGGER.error(MarkerLevel.SEVERE.getMarker(), format(format, args), ex);
	}
	
	public static void severe(final String format, final Object... args) {
		LOGGER.error(MarkerLevel.SEVERE.getMarker(), format(format, args));
	}
	
	

	private static class OutputStreamLogAppender extends OutputStreamAppender<ILoggingEvent> {
		public OutputStreamLogAppender(ch.qos.logback.classic.Logger logger, OutputStream out) {
	        // The name is the stream's class name, so two streams of one class give appenders with
	        // the same name.
	        setName(out.getClass().getName());
	        setContext(logger.getLoggerContext());
	        LayoutWrappingEncoder<ILoggingEvent> enc = new LayoutWrappingEncoder<ILoggingEvent>();
	        // EchoLayout writes each event's string form followed by a line separator.
	        enc.setLayout(new EchoLayout<ILoggingEvent>());
	        setEncoder(enc);
	        setOutputStream(out);
	        // start runs last, after context, encoder and stream are set, since the appender needs
	        // them before it accepts events.
	        start();
	    }

		// The caller owns the stream, so stopping the appender leaves it open.
		@Override
		protected void closeOutputStream() {}
	}
}
