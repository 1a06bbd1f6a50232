/*
 * Exposes a datetime column value, held as raw bytes in the inherited data buffer, through
 * JDBC-style getters. Subclasses supply the two conversions, toDate and toTimestamp, and every
 * date, timestamp, string and object getter routes through one of them. The Limited and
 * WithCalendar variants return null when isNull is set, rethrow an SQLException unchanged and turn
 * any other exception into the one built for code 6024. getString, getTimestamp and getDate call
 * the conversion directly, without that null test or exception mapping.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.ByteEncoding;

// 
// Class DateBaseData -  base class for datetime types
// 
public abstract class DateBaseData extends BytesData {
	private static String footprint="$Revision$"; 

	/**
	 * BytesData supplies the data buffer and dataLength that the byte getters below copy from.
	 */
	public DateBaseData(BaseConnection conn, int type, int size) {
		super(conn,type,size);
	}


	@Override
	public Object getObject() throws SQLException {
			if(isNull) return null;
			// A null Calendar is passed here; only getTimestampWithCalendar and
			// getDateWithCalendar forward a caller's Calendar to the conversion.
			return toDate(null);
	}


	/**
	 * Subclass hook that turns the stored bytes into a Date, using the given Calendar, which may
	 * be null.
	 */
	protected abstract Date toDate(Calendar calendar);
	protected abstract DateTimeValue toTimestamp(Calendar calendar);

	@Override
	public byte[] getBytes() throws SQLException {
			// Copies only the first dataLength bytes into a new array, so the caller gets the
			// value's bytes and not the whole buffer.
			byte[] buf = new byte[dataLength];
			System.arraycopy(data,0,buf,0,dataLength);
			return buf;
	}



	@Override
	public byte[] getBytesLimited(int maxlen, ByteEncoding enc, BaseExceptions exceptions) throws SQLException {
		if(isNull) return null;
		try {
			// copy at most maxlen bytes (-1 means no limit)
			int len = dataLength;
			// For example, dataLength 10 with maxlen 4 yields 4 bytes, while maxlen -1 or 12
			// yields all 10.
			if(maxlen != -1 && len > maxlen) {
				len = maxlen;
			}
			byte[] buf = new byte[len];
			System.arraycopy(data,0,buf,0,len);
			return buf;
		}catch(Exception ex) {
			if(ex instanceof SQLException) {
				throw (SQLException)ex;
			}else{
				// For example, maxlen -2 makes len -2, the array allocation throws, and that
				// failure surfaces as the code 6024 exception.
				throw exceptions.createException(6024);
			}
		}
	}

	@Override
	public String getString() throws SQLException {
		return toDate(null).toString();
	}

	@Override
	public String getStringLimited(int maxlen, BaseExceptions exceptions) throws SQLException {
		if(isNull) return null;
		try {
			String str = toDate(null).toString();

			// Now truncate at passed in maxlen (-1 means no limit)
			if(maxlen != -1 && str.length() > maxlen) {
				// The text is in java.sql.Date's yyyy-mm-dd form, so maxlen 7 keeps only the year
				// and month.
				str = str.substring(0,maxlen);
			}
			return str;
		}catch(Exception ex) {
			if(ex instanceof SQLException) {
				throw (SQLException)ex;
			}else{
				throw exceptions.createException(6024);
			}
		}
	}

	@Override
	public DateTimeValue getTimestamp() throws SQLException {
			return toTimestamp(null);
	}

	@Override
	public DateTimeValue getTimestampLimited(int precision, BaseExceptions exceptions) throws SQLException {
		if(isNull) return null;
		try {
			DateTimeValue tsv = toTimestamp(null);

			return tsv;
		}catch(Exception ex) {
			if(ex instanceof SQLException) {
				throw (SQLException)ex;
			}else{
				throw exceptions.createException(6024);
			}
		}
	}

	@Override
	public DateTimeValue getTimestampWithCalendar(int precision, Calendar cal, BaseExceptions exceptions) throws SQLException {
		if(isNull) return null;
		try {
			// The caller's Calendar goes to the conversion, unlike getTimestampLimited, which
			// passes null.
			DateTimeValue tsv = toTimestamp(cal);

			return tsv;
		}catch(Exception ex) {
			if(ex instanceof SQLException) {
				throw (SQLException)ex;
			}else{
				throw exceptions.createException(6024);
			}
		}
	}

	@Override
	public Date getDate() throws SQLException {
			return toDate(null);
	}

	@Override
	public Date getDateLimited(int precision, BaseExceptions exceptions) throws SQLException {
		if(isNull) return null;
		try {
			Date tsv = toDate(null);

			return tsv;
		}catch(Exception ex) {
			if(ex instanceof SQLException) {
				throw (SQLException)ex;
			}else{
				throw exceptions.createException(6024);
			}
		}
	}

	@Override
	public Date getDateWithCalendar(int precision, Calendar cal, BaseExceptions exceptions) throws SQLException {
		if(isNull) return null;
		try {
			// Same as getDateLimited except that the caller's Calendar is passed to toDate.
			Date tsv = toDate(cal);

			return tsv;
		}catch(Exception ex) {
			if(ex instanceof SQLException) {
				throw (SQLException)ex;
			}else{
				throw exceptions.createException(6024);
			}
		}
	}


}
