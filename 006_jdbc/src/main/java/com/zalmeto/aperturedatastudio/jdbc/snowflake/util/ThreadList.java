package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The threads of one kind that are running, e.g. the connect threads; safe for use from several
 * threads.
 */
public class ThreadList {

	private final List<Thread> threads = new ArrayList<>();

	public synchronized void add(Thread thread) {
		threads.add(thread);
	}

	public synchronized void remove(Thread thread) {
		threads.remove(thread);
	}
}
