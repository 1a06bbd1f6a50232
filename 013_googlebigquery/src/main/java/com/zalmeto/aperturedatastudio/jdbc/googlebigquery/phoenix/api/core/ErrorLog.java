package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs failed responses (URI, error and content) for diagnosis.
 */
public class ErrorLog {
	private static final Logger LOG = Logger.getLogger(ErrorLog.class.getName());

	public synchronized void record(String uri, Exception error, String content) {
		LOG.log(Level.FINE, uri + ": " + error + (content == null ? "" : "\n" + content));
	}
}
