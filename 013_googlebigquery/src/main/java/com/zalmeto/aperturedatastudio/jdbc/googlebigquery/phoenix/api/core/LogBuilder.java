package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds a log message piece by piece and writes it to a java.util.logging logger.
 */
public class LogBuilder {
	private final Logger logger;
	private final StringBuilder message = new StringBuilder();

	public LogBuilder(String name) {
		this.logger = Logger.getLogger(name);
	}

	public boolean isLoggable(Level level) {
		return logger.isLoggable(level);
	}

	public boolean isFinestLoggable() {
		return logger.isLoggable(Level.FINEST);
	}

	public void startLogMessage() {
		message.setLength(0);
	}

	public LogBuilder addText(String text) {
		message.append(text);
		return this;
	}

	public LogBuilder addText(char c) {
		message.append(c);
		return this;
	}

	public LogBuilder addText(long n) {
		message.append(n);
		return this;
	}

	public LogBuilder addLogPair(String name, Object value) {
		message.append(' ').append(name).append('=').append(value);
		return this;
	}

	/**
	 * Writes the text gathered so far after the given message, then starts a new message.
	 */
	public void log(Level level, String text) {
		if (logger.isLoggable(level)) {
			logger.log(level, message.length() == 0 ? text : text + ": " + message);
		}
		message.setLength(0);
	}
}
