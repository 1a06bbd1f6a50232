package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.sql.types;

import java.sql.Timestamp;

/**
 * A timestamp as seconds since the epoch, nanoseconds and a zone offset in seconds.
 */
public class OffsetTimestamp {
	private final long seconds;
	private final int nanos;
	private final int offsetSeconds;

	public OffsetTimestamp(long seconds, int nanos, int offsetSeconds) {
		this.seconds = seconds;
		this.nanos = nanos;
		this.offsetSeconds = offsetSeconds;
	}

	public long getSeconds() {
		return seconds;
	}

	public int getNanos() {
		return nanos;
	}

	public int getOffsetSeconds() {
		return offsetSeconds;
	}

	/**
	 * @return the instant as a JDBC timestamp
	 */
	public Timestamp toTimestamp() {
		Timestamp ts = new Timestamp(seconds * 1000L);
		ts.setNanos(nanos);
		return ts;
	}
}
