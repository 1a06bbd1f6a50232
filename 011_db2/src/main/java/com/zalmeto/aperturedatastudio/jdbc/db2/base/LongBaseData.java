package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.LongData;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

// 
// 
// Class LongBaseData
//
public abstract class LongBaseData extends BaseData {
	private static String footprint="$Revision$"; 
	protected long longValue;

	public LongBaseData(BaseConnection connection, int type) {
		this.type = type;
		this.connection = connection;
	}

	@Override
	public void populate(BaseData src) throws SQLException {
		super.populate(src);
		if(isNull == false) {
			// Sources of the same family copy the long directly. Others go through toLong, which
			// throws for doubles or floats outside the long range. The value is read only when
			// isNull is false after super.assignFrom.
			if(src instanceof LongBaseData) {
				longValue = ((LongBaseData)src).longValue;
			}else{
				longValue = src.getLong(connection.exceptions);
			}
		}
	}

	@Override
	protected void convertInput() throws SQLException {
		// pendingObjects[0] must be a Long or null. An Integer here fails the cast.
		Long aLong = (Long)pendingObjects[0];
		if(aLong == null) {
			isNull = true;
		}else{
			isNull = false;
			longValue = aLong.longValue();
		}
	}

	// ------------------------------------------------
	// now override all the specific setXXX methods
	@Override
	public void setLong(long l) throws SQLException {
		longValue = l;
		isNull = false;
		pendingConversion  = false;
		pendingObjects = null;
	}

	@Override
	public void setObject(int type, Object value) throws SQLException {
		if(value== null) {
			isNull = true;
		}else{
			// The type argument is ignored, and value must be a Long.
			this.longValue = ((Long)value).longValue();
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
		return new Long(longValue);
	}

	@Override
	public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException {
		if(isNull) return null;
		// big-endian two's complement bytes of the value
		byte[] buf = new byte[8];
		buf[0] = (byte)(longValue >>> 56);
		buf[1] = (byte)(longValue >>> 48);
		buf[2] = (byte)(longValue >>> 40);
		buf[3] = (byte)(longValue >>> 32);
		buf[4] = (byte)(longValue >>> 24);
		buf[5] = (byte)(longValue >>> 16);
		buf[6] = (byte)(longValue >>> 8);
		buf[7] = (byte)(longValue);
		return new BigDecimal(new BigInteger(buf));
	}

	@Override
	public boolean getBoolean(BaseExceptions exceptions) throws SQLException {
		if(isNull) return false;
		return longValue != 0;
	}

	@Override
	public byte getByte(BaseExceptions exceptions) throws SQLException {
		if(isNull) return 0;
		if(longValue > (long)Byte.MAX_VALUE || longValue < (long)Byte.MIN_VALUE){
			throw exceptions.createException(6104);
		}
		return (byte)longValue;
	}

	@Override
	public short getShort(BaseExceptions exceptions) throws SQLException {
		if(isNull) return 0;
		if(longValue > (long)Short.MAX_VALUE || longValue < (long)Short.MIN_VALUE) {
			throw exceptions.createException(6104);
		}
		return (short)longValue;
	}

	@Override
	public long getLong() throws SQLException {
		return longValue;
	}

	@Override
	public int getInt(BaseExceptions exceptions) throws SQLException {
		if(isNull) return 0;
		// Values outside the int range, such as 2147483648, are rejected rather than wrapped.
		if(longValue > (long)Integer.MAX_VALUE || longValue < (long)Integer.MIN_VALUE) {
			throw exceptions.createException(6104);
		}
		return (int)longValue;
	}

	@Override
	public long getLong(BaseExceptions exceptions) throws SQLException {
		if(isNull) return 0;
		return longValue;
	}

	@Override
	public float getFloat(BaseExceptions exceptions) throws SQLException {
		if(isNull) return 0;
		// A float keeps 24 bits and a double 53, so large values round. For example,
		// 9007199254740993 becomes 9007199254740992 as a double.
		return (float)longValue;
	}

	@Override
	public double getDouble(BaseExceptions exceptions) throws SQLException {
		if(isNull) return 0;
		return (double)longValue;
	}

	@Override
	public String getString(int precision, BaseExceptions exceptions) throws SQLException {
		if(isNull) return null;
		String str;
		str = Long.toString(longValue);
		// For example, 9876543210 with precision 4 gives "9876", and -1234 with precision 2 gives
		// "-1".
		if(precision != -1 && str.length() > precision) {
		// trim off extra data
			str = str.substring(0,precision);
		}
		return str;
	}

	@Override
	public void write(ProtocolWriter out) throws SQLException {
		// The layout is a null flag followed by the long only when it is not null. readFrom
		// mirrors this order.
		out.writeBoolean(isNull);
		if(isNull == false) {
			out.writeLong(longValue);
		}
	}

	@Override
	public void read(ProtocolReader in) throws SQLException {
		isNull = in.readBoolean();
		if(isNull == false) {
			longValue = in.readLong();
		}
		pendingConversion = false;
		pendingObjects = null;
	}

	@Override
	public BaseData copy() throws SQLException {
		// The copy is always a plain LongData on the same connection.
		LongData d = new LongData(connection);
		if(isNull) {
			d.setSqlNull();
		}else{
			d.setLong(longValue);
		}
		return d;
	}

}
