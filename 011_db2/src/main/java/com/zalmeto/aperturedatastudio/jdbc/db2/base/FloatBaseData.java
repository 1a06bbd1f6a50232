package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.FloatData;

import java.math.BigDecimal;
import java.sql.SQLException;

// 
// 
// Class FloatBaseData
//
public abstract class FloatBaseData extends BaseData {
	private static String footprint="$Revision$"; 
	protected float floatValue;

	public FloatBaseData(BaseConnection connection, int type) {
		this.type = type;
		this.connection = connection;
	}

	@Override
	public void populate(BaseData src) throws SQLException {
		super.populate(src);
		if(isNull == false) {
			// Sources of the same family copy the float as it is, and others convert through
			// toFloat. The value is read only when isNull, as left by super.assignFrom, is false.
			if(src instanceof FloatBaseData) {
				floatValue = ((FloatBaseData)src).floatValue;
			}else{
				floatValue = src.getFloat(connection.exceptions);
			}
		}
	}

	@Override
	protected void convertInput() throws SQLException {
		// pendingObjects[0] must be a Float or null. A Double here fails the cast, and a null element
		// marks SQL NULL.
		Float aFloat = (Float)pendingObjects[0];
		if(aFloat == null) {
			isNull = true;
		}else{
			isNull = false;
			floatValue = aFloat.floatValue();
		}
	}

	// ------------------------------------------------
	// now override all the specific setXXX methods
	@Override
	public void setFloat(float f) throws SQLException {
		floatValue = f;
		isNull = false;
		pendingConversion  = false;
		pendingObjects = null;
	}

	@Override
	public void setObject(int type, Object value) throws SQLException {
		if(value == null) {
			isNull = true;
		}else{
			// The type argument is ignored, and value must be a Float.
			this.floatValue = ((Float)value).floatValue();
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
		return new Float(floatValue);
	}

	@Override
	public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException {
		if(isNull) return null;
		try {
			// Going through Float.toString keeps the short decimal form, so 0.1f becomes 0.1
			// rather than 0.100000001490116....
			return new BigDecimal(Float.toString(floatValue));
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
		return floatValue != 0;
	}

	@Override
	public byte getByte(BaseExceptions exceptions) throws SQLException {
		if(isNull) return 0;
		// The check uses the unrounded value, so 127.5f is rejected for byte. In range, fractions
		// truncate toward zero. NaN passes both comparisons and casts to 0.
		if(floatValue > (float)Byte.MAX_VALUE || floatValue < (float)Byte.MIN_VALUE){
			throw exceptions.createException(6104);
		}
		return (byte)floatValue;
	}

	@Override
	public short getShort(BaseExceptions exceptions) throws SQLException {
		if(isNull) return 0;
		if(floatValue > (float)Short.MAX_VALUE || floatValue < (float)Short.MIN_VALUE) {
			throw exceptions.createException(6104);
		}
		return (short)floatValue;
	}

	@Override
	public float getFloat() throws SQLException {
		return floatValue;
	}

	@Override
	public int getInt(BaseExceptions exceptions) throws SQLException {
		if(isNull) return 0;
		if(floatValue > (float)Integer.MAX_VALUE || floatValue < (float)Integer.MIN_VALUE) {
			throw exceptions.createException(6104);
		}
		return (int)floatValue;
	}

	@Override
	public long getLong(BaseExceptions exceptions) throws SQLException {
		if(isNull) return 0;
		if(floatValue > (float)Long.MAX_VALUE || floatValue < (float)Long.MIN_VALUE) {
			throw exceptions.createException(6104);
		}
		return (long)floatValue;
	}

	@Override
	public float getFloat(BaseExceptions exceptions) throws SQLException {
		if(isNull) return 0;
		return floatValue;
	}

	@Override
	public double getDouble(BaseExceptions exceptions) throws SQLException {
		if(isNull) return 0;
		// Widening is exact but shows the float rounding, so 0.1f becomes 0.10000000149011612.
		return (double)floatValue;
	}

	@Override
	public String getString(int precision, BaseExceptions exceptions) throws SQLException {
		if(isNull) return null;
		// precision is not applied. The string is whatever String.valueOf gives for the float.
		return String.valueOf(floatValue);
	}

	@Override
	public void write(ProtocolWriter out) throws SQLException {
		// The layout is a null flag followed by the float only when it is not null. readFrom
		// mirrors this order.
		out.writeBoolean(isNull);
		if(isNull == false) {
			out.writeInt(Float.floatToIntBits(floatValue));
		}
	}

	@Override
	public void read(ProtocolReader in) throws SQLException {
		isNull = in.readBoolean();
		if(isNull == false) {
			floatValue = Float.intBitsToFloat(in.readInt());
		}
		pendingConversion = false;
		pendingObjects = null;
	}

	@Override
	public BaseData copy() throws SQLException {
		// The copy is always a plain FloatData on the same connection.
		FloatData d = new FloatData(connection);
		if(isNull) {
			d.setSqlNull();
		}else{
			d.setFloat(floatValue);
		}
		return d;
	}
}
