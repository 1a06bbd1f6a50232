package com.zalmeto.aperturedatastudio.jdbc.broker.utilities;

import com.ddtek.portal.api.LoggerAPI;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The broker's log. A message is begun with startLogMessage, built with addText, addLogPair and
 * addValuePair, and written by log(level, where), which then clears it.
 */
public class BrokerLogger implements LoggerAPI {
	private final Logger logger;
	private final StringBuilder message = new StringBuilder();

	public BrokerLogger(Logger logger) {
		this.logger = logger;
	}

	public static String formatTime(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis));
	}

	@Override
	public boolean isLoggable(Level level) {
		return logger.isLoggable(level);
	}

	@Override
	public synchronized BrokerLogger startLogMessage(String text) {
		message.setLength(0);
		return addText(text);
	}

	@Override
	public synchronized BrokerLogger addText(String text) {
		if (message.length() > 0)
			message.append(' ');
		message.append(text);
		return this;
	}

	public BrokerLogger addValuePair(String name, int value) {
		return addText(name + "=" + value);
	}

	public BrokerLogger addValuePair(String name, List<String> values) {
		return addText(name + "=" + String.join(", ", values));
	}

	@Override
	public synchronized void log(Level level, String where) {
		logger.logp(level, logger.getName(), where, message.toString());
		message.setLength(0);
	}
}
