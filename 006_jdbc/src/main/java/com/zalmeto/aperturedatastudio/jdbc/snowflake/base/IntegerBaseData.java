/*
 * Holds a nullable int column value and converts it to the other JDBC value types. A value arrives
 * in one of four ways: loadValue reading an Integer from rawValues[0], setInt or setObject,
 * assignFrom another BaseData, or readFrom a DataReader. Each of the setters and readFrom clears
 * stale and drops rawValues. Conversions to byte and short check the bounds and throw the code
 * 6104 exception when out of range; widening conversions always succeed, and a null value reads as
 * 0, false or null. getStringLimited takes small values from ShortStringCache tables, and writeTo
 * and readFrom share a flag-then-int layout.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.math.BigDecimal;
import java.sql.SQLException;

// 
// 
// Class IntegerBaseData
//
public abstract class IntegerBaseData extends BaseData {
	private static String footprint="$Revision$"; 
	/**
	 * Valid only while isNull is false.
	 */
	protected int intValue;

	/**
	 * Protected, so only subclasses create instances; connection supplies exceptions to
	 * assignFrom.
	 */
	protected IntegerBaseData(BaseConnection connection, int type) {
		this.type = type;
		this.connection = connection;
	}

	@Override
	public void assignFrom(BaseData src) throws SQLException {
		super.assignFrom(src);
		if(isNull == false) {
			if(src instanceof IntegerBaseData) {
				intValue = ((IntegerBaseData)src).intValue;
			}else{
				// A source from another family converts with toInt, so for example a long source
				// above the int range throws its range error here.
				intValue = src.toInt(connection.exceptions);
			}
		}
	}

	@Override
	protected void loadValue() throws SQLException {
		// rawValues[0] must be an Integer or null; a Long fails the cast.
		Integer anInteger = (Integer)rawValues[0];
		if(anInteger == null) {
			isNull = true;
		}else{
			isNull = false;
			intValue = anInteger.intValue();
		}
	}

	// ------------------------------------------------
	// now override all the specific setXXX methods
	@Override
	public void setInt(int i) throws SQLException {
		intValue = i;
		isNull = false;
		stale  = false;
		rawValues = null;
	}

	@Override
	public void setObject(int type, Object value) throws SQLException {
		if(value == null) {
			isNull = true;
		}else{
			// value must be an Integer; any other type fails the cast with ClassCastException.
			this.intValue = ((Integer)value).intValue();
			isNull = false;
		}
		stale  = false;
		rawValues = null;
	}

	@Override
	public void setNull(int type) throws SQLException {
		// since not overriding each individual setNull, need to check here that
		// the type is one this value accepts
		if(isTypeSupported(type) == false) {
			// The type check comes first, so a rejected call leaves the state unchanged.
			throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.","HY000");
	
		}

		isNull = true;
		stale = false;
		rawValues = null;
	}


	// ------------------------------------------------
	// now implement all the getXXX methods
	@Override
	public Object getObject() throws SQLException {
		if(isNull) return null;
		return new Integer(intValue);
	}

	@Override
	public BigDecimal toBigDecimal(BaseExceptions exceptions) throws SQLException {
		if(isNull) return null;
		try {
			// Every int is exact as a double, so 42 becomes BigDecimal 42 with no fractional
			// digits.
			return new BigDecimal((double)intValue);
		}catch(Exception ex) {
			if(ex instanceof SQLException) {
				throw (SQLException)ex;
			}else{
				throw exceptions.createException(6024);
			}
		}
	}

	@Override
	public boolean toBoolean(BaseExceptions exceptions) throws SQLException {
		if(isNull) return false;
		return intValue != 0;
	}

	@Override
	public byte toByte(BaseExceptions exceptions) throws SQLException {
		if(isNull) return 0;
		// For example, 300 throws 6104, while -128 passes unchanged.
		if(intValue > (int)Byte.MAX_VALUE || intValue < (int)Byte.MIN_VALUE){
			throw exceptions.createException(6104);
		}
		return (byte)intValue;
	}

	@Override
	public short toShort(BaseExceptions exceptions) throws SQLException {
		if(isNull) return 0;
		if(intValue > (int)Short.MAX_VALUE || intValue < (int)Short.MIN_VALUE) {
			throw exceptions.createException(6104);
		}
		return (short)intValue;
	}

	@Override
	public int getInt() throws SQLException {
		return intValue;
	}

	@Override
	public int toInt(BaseExceptions exceptions) throws SQLException {
		if(isNull) return 0;
		return intValue;
	}

	@Override
	public long toLong(BaseExceptions exceptions) throws SQLException {
		if(isNull) return 0;
		return (long)intValue;
	}

	@Override
	public float toFloat(BaseExceptions exceptions) throws SQLException {
		if(isNull) return 0;
		// Values above 2^24 may round, for example 16777217 becomes 16777216.0.
		return (float)intValue;
	}

	@Override
	public double toDouble(BaseExceptions exceptions) throws SQLException {
		if(isNull) return 0;
		return (double)intValue;
	}

	@Override
	public String getStringLimited(int precision, BaseExceptions exceptions) throws SQLException {
		if(isNull) return null;
		// small values come from precomputed string tables
		String str = null;
		// The range 0..7000 indexes positiveStrings directly; -1..-1000 index negativeStrings by
		// magnitude, so -5 reads entry 5, and all other values are formatted by String.valueOf
		// below.
		if (intValue >= 0 && intValue <= 7000){
			str = ShortStringCache.positiveStrings[intValue];
		} else if (intValue < 0 && intValue >= -1000) {
			str = ShortStringCache.negativeStrings[-intValue];
		}
		try {
			if (str == null) str = String.valueOf(intValue);

			// Digits are cut from the right, so 123456 with precision 3 yields "123", a different
			// magnitude; -1 disables the cut.
			if(precision != -1 && str.length() > precision) {
			// trim off extra data
				str = str.substring(0,precision);
			}
			return str;
		} catch(Exception ex) {
			if(ex instanceof SQLException) {
				throw (SQLException)ex;
			}else{
				// For example, precision -2 makes substring throw, and that failure is reported as
				// code 6024.
				throw exceptions.createException(6024);
			}
		}
	}

	@Override
	public void writeTo(DataWriter out) throws SQLException {
		out.writeBoolean(isNull);

		if(isNull == false) {
			// The int follows only a false null flag, which is the order readFrom expects.
			out.writeInt(intValue);
		}
	}

	@Override
	public void readFrom(DataReader in) throws SQLException {
		isNull = in.readBoolean();
		if(isNull == false) {
			intValue = in.readInt();
		}
		stale = false;
		rawValues = null;
	}


	@Override
	public BaseData cloneData() throws SQLException {
		// The copy is always a new IntegerData, filled through its own setters.
		IntegerData d = new IntegerData(connection);
		if(isNull) {
			d.setNullValue();
		}else{
			d.setInt(intValue);
		}
		return d;
	}

}
