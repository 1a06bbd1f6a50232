/*
 * Converts date columns into DateValue seconds or into a quoted 'YYYY-MM-DD' literal. A date is
 * sent as an unsigned 32-bit day count whose day zero, 1970-01-01, sits at 2^31. Days are laid out
 * on a UTC calendar that is purely Gregorian. The year, month and day are then copied onto a
 * calendar in the default zone, so decode returns local midnight of that date. Both calendars are
 * instance fields shared by every caller of the static INSTANCE, and each method that uses them is
 * synchronized so calls do not interleave on them.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary4;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractConnectionTask;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraError;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.Codec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolValue;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.BigEndianIntReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.NetworkReader;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.DriverException;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.DateValue;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateCodec extends Codec
{
	static final Date minDate = new Date(Long.MIN_VALUE);
	public static DateCodec INSTANCE = new DateCodec(new BigEndianIntReader());
	/**
	 * Default-zone calendar that receives only the year, month and day fields, so its time lands
	 * at midnight local time.
	 */
	private final Calendar localCalendar;
	private final GregorianCalendar gregorian;
	ByteReader reader;

	protected DateCodec(ByteReader reader)
	{
		this.reader = reader;
		this.gregorian = new GregorianCalendar();
		// pure Gregorian calendar, no Julian cutover
		this.gregorian.setGregorianChange(minDate);
		this.gregorian.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.localCalendar = Calendar.getInstance();

	}
	private static final long SECONDS_PER_DAY =  86400L ;

	@Override
	public synchronized DateValue decode(AbstractConnectionTask connection) throws DriverException {
		NetworkReader reader = connection.sourceNode;
		int value = reader.readInt();
		if (value <= 0) {
			return (null);
		}
		if (value != 4) {
			connection.connect();
		}
		// unsigned day count centred on the epoch at 2^31
		long v = (reader.readInt() & 0xFFFFFFFFL) - 2147483648L;
		this.gregorian.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Example: a raw value of 2147483649 gives v = 1 and 86,400,000 ms, so the UTC calendar
		// reads 1970-01-02. A raw value of 2147483647 gives v = -1, which is 1969-12-31.
		this.gregorian.setTimeInMillis(v* SECONDS_PER_DAY*1000);
		// clear() drops the fields left from the previous call, so the local calendar sits at
		// midnight before getTimeInMillis; dividing by 1000 yields seconds.
		localCalendar.clear();
		localCalendar.set(Calendar.YEAR,      this.gregorian.get(Calendar.YEAR));
		localCalendar.set(Calendar.MONTH,     this.gregorian.get(Calendar.MONTH));
		localCalendar.set(Calendar.DAY_OF_MONTH,   this.gregorian.get(Calendar.DAY_OF_MONTH));
		return new DateValue(localCalendar.getTimeInMillis()/1000);
	}

	@Override
	public synchronized DateValue decode(ProtocolValue buffer) throws DriverException {
		byte[] source = buffer.getBytes();
		int i;
		int n;
		i = buffer.getLength();
		n = reader.available();
		if ((source.length - buffer.getLength()) < n) {
			throw CassandraError.protocolException();
		}
		int l = reader.read(source, buffer.getLength());
		i += n;

		if ((l == 4) && (source.length >= i + l)) {
			// The first byte's shift sign-extends the int. The final mask turns the assembled int
			// into its unsigned value in a long, matching the & 0xFFFFFFFFL on the stream path.
			long v = ((source[i++] << 24) | ((source[i++] & 0xff) << 16) | ((source[i++] & 0xff) << 8) | (source[i++] & 0xff)) & 0xFFFFFFFFL;
			buffer.setLength(i);
			gregorian.setTimeInMillis((v - 2147483648L) * SECONDS_PER_DAY* 1000);
			localCalendar.clear();
			localCalendar.set(Calendar.YEAR,      gregorian.get(Calendar.YEAR));
			localCalendar.set(Calendar.MONTH,     gregorian.get(Calendar.MONTH));
			localCalendar.set(Calendar.DAY_OF_MONTH,   gregorian.get(Calendar.DAY_OF_MONTH));
			return new DateValue(localCalendar.getTimeInMillis()/1000);
		}
		throw CassandraError.protocolException();
	}

	@Override
	public boolean valuesEqual(Object value1, Object value2) {
		// Compares string forms, so two nulls are equal and values of different types with the
		// same text are equal too.
		return String.valueOf(value1).equals(String.valueOf(value2));
	}

	@Override
	public synchronized void appendLiteral(AbstractConnectionTask connection, StringBuilder buffer) {
		NetworkReader reader = connection.sourceNode;
		int value = reader.readInt();
		if (value <= 0) {
			buffer.append("null");
		} else {
			if (value != 4) {
				connection.connect();
			}
			long v = (reader.readInt() & 0xFFFFFFFFL) - 2147483648L;
			this.gregorian.setTimeInMillis(v* SECONDS_PER_DAY*1000);
			// These fields come straight from the UTC calendar, without the local-zone step that
			// decode uses. MONTH is zero-based, hence the + 1.
			int year = (this.gregorian.get(Calendar.YEAR));
			int month = (this.gregorian.get(Calendar.MONTH) + 1);
			int day = (this.gregorian.get(Calendar.DAY_OF_MONTH));
			buffer.append("'0000"); // zero-pad the year to four digits
			String y = String.valueOf(year);
			// Removes as many zeros as the year has digits, so year 987 gives '0987 and year 2024
			// gives '2024.
			buffer.setLength(buffer.length() - y.length());
			buffer.append(year).append(month < 10 ? "-0" : "-").append(month).append(day < 10 ? "-0" : "-").append(day).append('\'');
		}
	}
}
