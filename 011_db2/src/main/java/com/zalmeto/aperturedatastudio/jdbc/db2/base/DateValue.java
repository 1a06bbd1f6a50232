package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;

/**
 * A date, time or timestamp value read from or sent to the server, held as the fields of its
 * local date and time in the JVM's time zone; the month is zero-based, as in Calendar. A value
 * whose fields were given in a Calendar's time zone is moved to the JVM's zone.
 */
public final class DateValue {

  private final LocalDateTime value;

  /** The fields as given; with a calendar they are in its time zone. */
  public DateValue(int year, int month, int day, int hour, int minute, int second, int nanos, Calendar calendar) {
    if (calendar == null) {
      value = LocalDateTime.of(year, month + 1, day, hour, minute, second, nanos);
    } else {
      Calendar c = (Calendar) calendar.clone();
      c.clear();
      c.set(year, month, day, hour, minute, second);
      value = inDefaultZone(c.getTimeInMillis(), nanos);
    }
  }

  /** The instant the calendar holds, with the fraction of its second in nanoseconds. */
  public DateValue(Calendar calendar, int nanos) {
    value = inDefaultZone(calendar.getTimeInMillis(), nanos);
  }

  /** The date with the time of day given in nanoseconds since midnight. */
  public DateValue(int year, int month, int day, long nanosOfDay) {
    value = LocalDateTime.of(year, month + 1, day, 0, 0).plusNanos(nanosOfDay);
  }

  private static LocalDateTime inDefaultZone(long millis, int nanos) {
    return LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), ZoneId.systemDefault()).withNano(nanos);
  }

  /** The value of JDBC escape text: yyyy-mm-dd, or yyyy-mm-dd hh:mm:ss[.f...]. */
  public static DateValue valueOf(String text) {
    LocalDateTime t = text.indexOf(':') < 0 ? Date.valueOf(text).toLocalDate().atStartOfDay()
        : Timestamp.valueOf(text).toLocalDateTime();
    return new DateValue(t.getYear(), t.getMonthValue() - 1, t.getDayOfMonth(), t.getHour(), t.getMinute(),
        t.getSecond(), t.getNano(), null);
  }

  /** The value of JDBC escape text, blanks around it allowed; other text raises SQLSTATE 22007. */
  public static DateValue parse(String text, BaseConnection connection) throws java.sql.SQLException {
    try {
      return valueOf(text.trim());
    } catch (IllegalArgumentException e) {
      throw new java.sql.SQLException("Invalid date or time value: " + text, "22007", e);
    }
  }

  public int getYear() {
    return value.getYear();
  }

  public int getMonth() {
    return value.getMonthValue() - 1;
  }

  public int getDay() {
    return value.getDayOfMonth();
  }

  public int getHour() {
    return value.getHour();
  }

  public int getMinute() {
    return value.getMinute();
  }

  public int getSecond() {
    return value.getSecond();
  }

  public int getNanos() {
    return value.getNano();
  }

  public int getYearValue() {
    return getYear();
  }

  public int getMonthValue() {
    return getMonth();
  }

  public int getDayValue() {
    return getDay();
  }

  public int getHourValue() {
    return getHour();
  }

  public int getMinuteValue() {
    return getMinute();
  }

  public int getSecondValue() {
    return getSecond();
  }

  public int getNanosValue() {
    return getNanos();
  }

  public int year() {
    return getYear();
  }

  public int month() {
    return getMonth();
  }

  public int day() {
    return getDay();
  }

  public int hours() {
    return getHour();
  }

  public int minutes() {
    return getMinute();
  }

  public int seconds() {
    return getSecond();
  }

  public int nanos() {
    return getNanos();
  }

  /** hh:mm:ss */
  public String toTimeString() {
    return String.format("%02d:%02d:%02d", getHour(), getMinute(), getSecond());
  }

  /** The value as a java.sql.Timestamp. */
  public Timestamp toTimestamp() {
    return Timestamp.valueOf(value);
  }

  /** yyyy-mm-dd-hh.mm.ss.nnnnnnnnn, the timestamp text the server writes. */
  public String toAlternateString() {
    return String.format("%04d-%02d-%02d-%02d.%02d.%02d.%09d", getYear(), getMonth() + 1, getDay(), getHour(), getMinute(),
        getSecond(), getNanos());
  }

  /** The JDBC text of the value (see toString). */
  public String toFormattedString() {
    return toString();
  }

  /** yyyy-mm-dd hh:mm:ss.f..., as java.sql.Timestamp writes it. */
  @Override
  public String toString() {
    return Timestamp.valueOf(value).toString();
  }
}
