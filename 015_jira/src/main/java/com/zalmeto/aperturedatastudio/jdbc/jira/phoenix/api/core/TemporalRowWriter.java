/*
 * Extends RowIO so that dates, times and timestamps are written as separate calendar fields, and
 * decimals as an unscaled integer plus a scale. Each date or timestamp write clears the shared
 * calendar, sets it to the value's instant and then reads fields back from it. The calendar
 * therefore holds no meaning between writes. Values are written field by field in a fixed order,
 * with ints for nanoseconds and scale.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Assert;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.rowio.RowIO;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.types.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.types.TimeValue;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.types.TimestampValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * RowIO subclass that encodes dates, times and timestamps as calendar fields, and decimals as unscaled value plus scale.
 */
public class TemporalRowWriter extends RowIO {

	static String footprint = "$Revision$";

	/**
	 * The calendar's zone decides which field values come out of a given instant.
	 */
	public Calendar calendar;

	public TemporalRowWriter(byte[] raw, Calendar calendar) {
		super(raw);
		this.calendar = calendar;
	}

	public TemporalRowWriter(int size, Calendar calendar) {
		super(size, 8);
		this.calendar = calendar;
	}

	@Override
	protected void writeDate(TimestampValue value, ColumnType type) {
		long millis = value.getDateSeconds() * 1000L;
		// The default-zone offset at that instant is subtracted before the calendar splits the
		// instant into fields.
		int offset = TimeZone.getDefault().getOffset(millis);
		calendar.clear();
		calendar.setTimeInMillis(millis - offset); // todo: do we need to account for daylight saving ??
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int date = calendar.get(Calendar.DATE);
		// The year is split into century and remainder bytes, so 2024 gives 20 and then 24. The
		// month is stored 1-based because Calendar months start at 0.
		writeByte(year / 100);
		writeByte(year % 100);
		writeByte(month + 1);
		writeByte(date);
	}

	@Override
	protected void writeTime(TimeValue value, ColumnType type) {
		Assert.check(type.sqlType == Types.TIME, "unexpected type");
		int time = value.getSecondsOfDay();
		//todo: do we need to account for daylight saving ??
		int hours = time / 3600;
		int ms = time % 3600;
		int mins = ms / 60;
		int secs = ms % 60;
		writeByte(hours);
		writeByte(mins);
		writeByte(secs);
		writeInt(value.getNanos());
	}

	@Override
	protected void writeTimestamp(TimestampValue value, ColumnType type) {
		Assert.check(type.sqlType == Types.TIMESTAMP, "unexpected type");

		long millis = value.getDateSeconds() * 1000L;
		long nanos = value.getTimeSeconds() * 1000;

		int offset = TimeZone.getDefault().getOffset(millis);
		calendar.clear();
		// Date seconds and time seconds are combined into one instant and shifted by the
		// default-zone offset before the fields are read.
		calendar.setTimeInMillis(millis + nanos - offset); // todo: do we need to account for daylight saving ??
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int date = calendar.get(Calendar.DATE);
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		int mins = calendar.get(Calendar.MINUTE);
		int secs = calendar.get(Calendar.SECOND);

		int ns = value.getNanos();

		// The same date bytes as writeDate come first, followed by hours, minutes, seconds and the
		// nanosecond int.
		writeByte(year / 100);
		writeByte(year % 100);
		writeByte(month + 1);
		writeByte(date);
		writeByte(hours);
		writeByte(mins);
		writeByte(secs);
		writeInt(ns);
	}

	@Override
	protected void writeDecimal(BigDecimal value, ColumnType type) {
		BigInteger unscaled = value.unscaledValue();
		// Up to 127 bits fits in at most 16 two's-complement bytes. For example, 12.34 has
		// unscaled value 1234 and scale 2, and is written as tag 0, the bytes of 1234, then the
		// int 2.
		if (unscaled.bitLength() <= 127) {
			writeByte(0x00); // 0 ==> integral value as two's-complement bytes
			writeByteArray(unscaled.toByteArray());
		} else {
			writeByte(0x01); // 1 ==> larger integral value (string)
			writeString(unscaled.toString());
		}
		// The scale follows either form, so the value is the unscaled integer times ten to the
		// minus scale.
		writeInt(value.scale());
	}
}
