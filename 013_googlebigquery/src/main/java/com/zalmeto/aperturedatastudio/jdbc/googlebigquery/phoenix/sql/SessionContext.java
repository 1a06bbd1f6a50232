package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.sql;

import java.util.Calendar;

/**
 * The SQL session state of the current thread, such as its calendar and time zone.
 */
public class SessionContext {
	private static final ThreadLocal<SessionContext> CURRENT = new ThreadLocal<>();

	public final Calendar calendar;

	public SessionContext(Calendar calendar) {
		this.calendar = calendar;
	}

	/**
	 * @return the session of the current thread, or null if none is set
	 */
	public static SessionContext getCurrent() {
		return CURRENT.get();
	}
}
