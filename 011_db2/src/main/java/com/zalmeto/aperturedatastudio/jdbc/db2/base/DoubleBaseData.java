package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DoubleData;

import java.math.BigDecimal;
import java.sql.SQLException;

// 
// 
// Class DoubleBaseData
//
public abstract class DoubleBaseData extends BaseData {
	private static String footprint="$Revision$"; 
	/**
	 * This holds the value only while isNull is false. After a null it keeps whatever was there
	 * before.
	 */
	protected double doubleValue;

	public DoubleBaseData(BaseConnection connection, int type) {
		this.type = type;
		this.connection = connection;
	}

	@Override
	public void populate(BaseData src) throws SQLException {
		super.populate(src);
		if(isNull == false) {
			if(src instanceof DoubleBaseData) {
				doubleValue = ((DoubleBaseData)src).doubleValue;
			}else{
				doubleValue = src.getDouble(connection.exceptions);
			}
		}
	}

	@Override
	protected void convertInput() throws SQLException {
		// pendingObjects[0] must be a Double or null, and any other boxed type fails the cast. A null
		// element marks SQL NULL and leaves doubleValue as it was.
		Double aDouble = (Double)pendingObjects[0];
		if(aDouble == null) {
			isNull = true;
		}else{
			isNull = false;
			doubleValue = aDouble.doubleValue();
		}
	}

	// ------------------------------------------------
	// now override all the specific setXXX methods
	@Override
	public void setDouble(double d) throws SQLException {
		doubleValue = d;
		isNull = false;
		pendingConversion  = false;
		pendingObjects = null;
	}

	@Override
	public void setObject(int type, Object value) throws SQLException {
		if(value == null) {
			isNull = true;
		}else{
			// The type argument is ignored, and value must be a Double. An Integer, for example,
			// throws ClassCastException.
			this.doubleValue = ((Double)value).doubleValue();
			isNull = false;
		}
		pendingConversion  = false;
		pendingObjects = null;
	}

	@Override
	public void setNull(int type) throws SQLException {
		// since not overriding each individual setNull, need to check here that
		// the type is one this value accepts
		if(isTypeSupported(type) == false) {
			throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.","HY000");
	
		}

		isNull = true;
		pendingConversion = false;
		pendingObjects = null;
	}


	// ------------------------------------------------
	// now implement all the getXXX methods
	@Override
	public Object getObject() throws SQLException {
		if(isNull) return null;
		return new Double(doubleValue);
	}

	@Override
	public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException {
		if(isNull) return null;
		try {
			// Going through Double.toString gives the shortest decimal form, so 0.1 becomes 0.1
			// rather than its binary expansion 0.1000000000000000055511.... NaN and infinities
			// make the BigDecimal constructor throw, which ends in exception 6024.
			return new BigDecimal(Double.toString(doubleValue));
		}catch(Exception ex) {
			if(ex instanceof SQLException) {
				throw (SQLException)ex;
			}else{
				throw exceptions.createException(6024);
			}
		}
	}

	@Override
	public boolean getBoolean(BaseExceptions exceptions) throws SQLException {
		if(isNull) return false;
		return doubleValue != 0;
	}

	@Override
	public byte getByte(BaseExceptions exceptions) throws SQLException {
		if(isNull) return 0;
		// The check uses the unrounded value, so 127.5 is rejected for byte even though it would
		// truncate to 127. Inside the range, fractions truncate toward zero, so -3.9 gives -3. NaN
		// fails both comparisons, so it is not rejected and casts to 0.
		if(doubleValue > (double)Byte.MAX_VALUE || doubleValue < (double)Byte.MIN_VALUE){
			throw exceptions.createException(6104);
		}
		return (byte)doubleValue;
	}

	@Override
	public short getShort(BaseExceptions exceptions) throws SQLException {
		if(isNull) return 0;
		if(doubleValue > (double)Short.MAX_VALUE || doubleValue < (double)Short.MIN_VALUE) {
			throw exceptions.createException(6104);
		}
		return (short)doubleValue;
	}

	@Override
	public double getDouble() throws SQLException {
		return doubleValue;
	}

	@Override
	public int getInt(BaseExceptions exceptions) throws SQLException {
		if(isNull) return 0;
		if(doubleValue > (double)Integer.MAX_VALUE || doubleValue < (double)Integer.MIN_VALUE) {
			throw exceptions.createException(6104);
		}
		return (int)doubleValue;
	}

	@Override
	public long getLong(BaseExceptions exceptions) throws SQLException {
		if(isNull) return 0;
		if(doubleValue > (double)Long.MAX_VALUE || doubleValue < (double)Long.MIN_VALUE) {
			throw exceptions.createException(6104);
		}
		return (long)doubleValue;
	}

	@Override
	public float getFloat(BaseExceptions exceptions) throws SQLException {
		if(isNull) return 0;
		return (float)doubleValue;
	}

	@Override
	public double getDouble(BaseExceptions exceptions) throws SQLException {
		if(isNull) return 0;
		return doubleValue;
	}

	char[] buf = null;

	@Override
	public String getString(int precision, BaseExceptions exceptions) throws SQLException {
		if(isNull) return null;
		if(connection == null) {
			throw exceptions.createException(6024);
		}
		// precision is not applied.
		// reuse one scratch buffer for formatting
		if(buf == null) {
			buf = new char[32];
		}
		return DoubleFormatter.format(doubleValue, buf);
	}

	@Override
	public void write(ProtocolWriter out) throws SQLException {
		// The layout is a null flag followed by the value only when it is not null. readFrom must
		// read in the same order.
		out.writeBoolean(isNull);
		if(isNull == false) {
			out.writeLong(Double.doubleToLongBits(doubleValue));
		}
	}

	@Override
	public void read(ProtocolReader in) throws SQLException {
		isNull = in.readBoolean();
		if(isNull == false) {
			doubleValue = Double.longBitsToDouble(in.readLong());
		}
		pendingConversion = false;
		pendingObjects = null;
	}

	@Override
	public BaseData copy() throws SQLException {
		// The copy is always a plain DoubleData on the same connection, whatever subclass this is.
		DoubleData d = new DoubleData(connection);
		if(isNull) {
			d.setSqlNull();
		}else{
			d.setDouble(doubleValue);
		}
		return d;
	}

}
