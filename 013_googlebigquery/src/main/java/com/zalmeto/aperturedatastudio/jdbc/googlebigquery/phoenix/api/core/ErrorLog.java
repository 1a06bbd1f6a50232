package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the last failed responses (URI, error and content) for diagnosis, and logs them.
 */
public class ErrorLog {
	private static final int SIZE = 20;
	private static final Logger LOG = Logger.getLogger(ErrorLog.class.getName());
	private final Deque<String> entries = new ArrayDeque<>();

	public synchronized void record(String uri, Exception error, String content) {
		String entry = uri + ": " + error + (content == null ? "" : "\n" + content);
		LOG.log(Level.FINE, entry);
		if (entries.size() == SIZE) {
			entries.removeFirst();
		}
		entries.addLast(entry);
	}

	public synchronized List<String> getEntries() {
		return new ArrayList<>(entries);
	}
}
