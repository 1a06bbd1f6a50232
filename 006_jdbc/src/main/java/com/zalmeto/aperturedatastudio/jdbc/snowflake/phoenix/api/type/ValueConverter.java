/*
 * Static factories that turn Java values into the driver's canonical value objects. Integer and
 * Long results for -128 to 1000 come from shared caches, and MIN and MAX use fixed instances, so
 * equal values in those cases share one object. Booleans map to the Boolean constants. Bit values
 * wrap bytes in ByteArrayValue at eight bits per byte. Millis and Timestamp inputs are split into
 * whole seconds and non-negative nanos for SecondsAndNanos and DateTimeValue.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.map.MapKeys;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ByteArrayValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.SecondsAndNanos;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

public class ValueConverter {

	private ValueConverter() {
	}

	/*
	 * Cache of Integer and Long instances
	 */
	private static int CACHE_MIN = 1 - 129;
	private static int CACHE_MAX = 0x3E8;
	/**
	 * CACHE_MIN is -128 and CACHE_MAX is 1000, giving 1129 slots. Value v lives at index v -
	 * CACHE_MIN, so 0 sits at 128.
	 */
	private static Integer[] intCache = new Integer[CACHE_MAX - CACHE_MIN + 1];
	private static Long[] longCache = new Long[CACHE_MAX - CACHE_MIN + 1];

	static {
		// Runs after both arrays exist, since static initializers run in textual order. Each slot
		// is boxed once here and then reused by internInteger and internLong.
		for (int ii = CACHE_MIN; ii <= CACHE_MAX; ++ii) {
			intCache[ii - CACHE_MIN] = ii;
			longCache[ii - CACHE_MIN] = (long) ii;
		}
	}

	public static final Double zeroDouble = (double) 0;
	public static final Double maxDouble = Double.MAX_VALUE;
	/**
	 * Double.MIN_VALUE is the smallest positive double, not the most negative one.
	 */
	public static final Double minDouble = Double.MIN_VALUE;

	/**
	 * Slot -CACHE_MIN (128) holds 0, so this is the same object internInteger(0) returns; zeroLong
	 * works the same way.
	 */
	public static final Integer zeroInteger = intCache[-CACHE_MIN];
	public static final Integer maxInteger = Integer.MAX_VALUE;
	public static final Integer minInteger = Integer.MIN_VALUE;

	public static final Long zeroLong = longCache[-CACHE_MIN];
	public static final Long maxLong = Long.MAX_VALUE;
	public static final Long minLong = Long.MIN_VALUE;

	public static BigDecimal normalizeDecimal(BigDecimal decimal) {
		return MapKeys.canonicalDecimal(decimal);
	}

	/**
	 * Maps any Boolean object to Boolean.TRUE or Boolean.FALSE so that == comparison works; null
	 * stays null.
	 */
	public static Boolean canonicalBoolean(Boolean theXBoolean) {
		return theXBoolean == null ? null
				: (theXBoolean.booleanValue() ? Boolean.TRUE : Boolean.FALSE);
	}

	public static BinaryValue bitFromBoolean(Boolean data) {
		return data == null ? null
				: (data.booleanValue() ? ByteArrayValue.BIT_TRUE
						: ByteArrayValue.BIT_FALSE);
	}

	public static BinaryValue bitFromBytes(byte[] data) {
		// Bit length is eight per byte, so 3 bytes give 24; a null array throws
		// NullPointerException at data.length.
		return new ByteArrayValue(data, 8L * data.length);
	}

	/**
	 * The most significant half fills bytes 0-7 and the least significant half fills bytes 8-15,
	 * big-endian. Both are written from the last index down, one byte at a time.
	 */
	public static BinaryValue bitFromUuid(UUID uuid) {
		byte[] data = new byte[16];
		long word = uuid.getLeastSignificantBits();
		long high = uuid.getMostSignificantBits();
		// Each pass stores the low byte of both halves and then shifts them right by eight. A most
		// significant half of 0x0102030405060708 leaves 1 to 8 in data[0] to data[7].
		for (int ii = 7; ii >= 0; --ii) {
			data[ii + 8] = (byte) word;
			data[ii] = (byte) high;
			word >>>= 8;
			high >>>= 8;
		}
		return new ByteArrayValue(data, 8L * data.length);
	}

	public static Date dateFromSeconds(long seconds) {
		return new Date(seconds * 1000);
	}

	public static Integer intFromByte(byte x) {
		return internInteger(x);
	}

	public static Integer intFromByteObject(Byte xBoxed) {
		return xBoxed == null ? null : internInteger(xBoxed);
	}

	public static Integer intFromShort(short x) {
		return internInteger(x);
	}

	public static Integer intFromShortObject(Short xBoxed) {
		return xBoxed == null ? null : internInteger(xBoxed);
	}

	/**
	 * Values from -128 to 1000 come from the cache, with 1000 at slot 1128. Integer.MAX_VALUE and
	 * MIN_VALUE return the shared constants, and anything else goes to Integer.valueOf.
	 */
	public static Integer internInteger(int x) {
		if (x < CACHE_MIN || x > CACHE_MAX) {
			if (x == Integer.MAX_VALUE) {
				return maxInteger;
			} else if (x == Integer.MIN_VALUE) {
				return minInteger;
			}
			return Integer.valueOf(x);
		}
		return intCache[x - CACHE_MIN];
	}

	public static Integer fromInt(int x) {
		return internInteger(x);
	}

	public static Integer valueOf(int x) {
		return internInteger(x);
	}

	public static Long fromLong(long x) {
		return internLong(x);
	}

	public static Integer canonicalInteger(Integer x) {
		return x == null ? null : internInteger(x);
	}

	public static Integer intFromLong(long x) {
		// The cast keeps the low 32 bits, so 4294967297L becomes 1 instead of failing.
		return internInteger((int) x);
	}

	public static Integer intFromLongObject(Long xBoxed) {
		return xBoxed == null ? null : internInteger(xBoxed.intValue());
	}

	public static Long longFromByte(byte x) {
		return internLong(x);
	}

	public static Long longFromByteObject(Byte xBoxed) {
		return xBoxed == null ? null : internLong(xBoxed.longValue());
	}

	public static Long longFromShort(short x) {
		return internLong(x);
	}

	public static Long longFromShortObject(Short xBoxed) {
		return xBoxed == null ? null : internLong(xBoxed.longValue());
	}

	public static Long longFromInt(int x) {
		return internLong(x);
	}

	public static Long longFromIntegerObject(Integer xBoxed) {
		return xBoxed == null ? null : internLong(xBoxed.longValue());
	}

	public static Long internLong(long x) {
		if (x < CACHE_MIN || x > CACHE_MAX) {
			if (x == Long.MAX_VALUE) {
				return maxLong;
			} else if (x == Long.MIN_VALUE) {
				return minLong;
			}
			return Long.valueOf(x);
		}
		return longCache[(int) (x - CACHE_MIN)];
	}

	public static Long canonicalLong(Long x) {
		return x == null ? null : internLong(x);
	}

	public static String asString(String s) {
		return MapKeys.getString(s);
	}

	/*
	 * Time/Date/Timestamp factories
	 */
	public static IntSeconds timeFromDate(Date d) {
		return timeFromMillis(d.getTime());
	}

	public static IntSeconds timeFromMillis(long millis) {
		// The remainder is in milliseconds, and a negative one borrows a second: -1500 gives -500
		// and -1, corrected to -2 seconds plus 500 ms, stored as 500000000 nanos. The second count
		// is cast to int, so it must fit in an int.
		int nanos = (int) (millis % 1000L);
		int seconds = (int) ((millis - nanos) / 1000L);
		if (nanos < 0) {
			nanos += 1000;
			--seconds;
		}
		return new SecondsAndNanos(seconds, nanos * 1000000);
	}

	public static IntSeconds timeOf(int seconds, int nanos) {
		return new SecondsAndNanos(seconds, nanos);
	}

	public static IntSeconds dateOf(int seconds, int nanos, int scale) {
		return new SecondsAndNanos(seconds, nanos, 0, scale);
	}

	public static LongSeconds timestampFromTimestamp(Timestamp ts) {
		// floorDiv rounds toward negative infinity to match getNanos, which is never negative: a
		// Timestamp at -1500 ms gives -2 seconds and 500000000 nanos.
		return new DateTimeValue(Math.floorDiv(ts.getTime(), 1000L), ts.getNanos());
	}

	public static LongSeconds timestampFromMillis(long millis) {
		// Same borrow as timeFromMillis, but the seconds stay a long.
		int nanos = (int) (millis % 1000L);
		long seconds = (millis - nanos) / 1000L;
		if (nanos < 0) {
			nanos += 1000;
			--seconds;
		}
		return new DateTimeValue(seconds, nanos * 1000000);
	}

	public static LongSeconds timestampWithScale(long seconds, int nanos, int scale) {
		return new DateTimeValue(seconds, nanos, 0, scale);
	}
}
