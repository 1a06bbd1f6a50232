package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.type;

import java.time.Instant;

/**
 * A point in time read from text, held as milliseconds since the epoch.
 */
public class TimeValue {
	private final long millis;

	public TimeValue(long millis) {
		this.millis = millis;
	}

	public long getMillis() {
		return millis;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TimeValue && ((TimeValue) o).millis == millis;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(millis);
	}

	@Override
	public String toString() {
		return Instant.ofEpochMilli(millis).toString();
	}
}
