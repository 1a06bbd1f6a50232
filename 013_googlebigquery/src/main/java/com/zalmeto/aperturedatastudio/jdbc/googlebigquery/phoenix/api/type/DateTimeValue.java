package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.type;

/**
 * A date, time or timestamp value held as milliseconds (since the epoch, or since midnight for a
 * time of day).
 */
public class DateTimeValue {
	private final long millis;
	private final boolean timeOfDay;

	private DateTimeValue(long millis, boolean timeOfDay) {
		this.millis = millis;
		this.timeOfDay = timeOfDay;
	}

	public static DateTimeValue fromMillis(long millis) {
		return new DateTimeValue(millis, false);
	}

	public static DateTimeValue timeFromMillis(long millis) {
		return new DateTimeValue(millis, true);
	}

	public long getMillis() {
		return millis;
	}

	public boolean isTimeOfDay() {
		return timeOfDay;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DateTimeValue && ((DateTimeValue) o).millis == millis && ((DateTimeValue) o).timeOfDay == timeOfDay;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(millis);
	}
}
