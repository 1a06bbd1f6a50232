package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BinaryBaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Decimal value transported via DRDA.
 * <p>
 * The scale is kept on this object next to the raw bytes.
 */
public class NumericData
	extends BinaryBaseData
	implements DataValue
{
	private static String footprint = "$Revision$";

    /* Minimum and maximum values for the standard types. */
    public static final BigDecimal  minByte = new BigDecimal( Byte.MIN_VALUE );
    /**
     * These bounds guard the narrowing getters. BigDecimal.compareTo ignores scale, so 127.00
     * compares equal to maxByte.
     */
    public static final BigDecimal  maxByte = new BigDecimal( Byte.MAX_VALUE );
    public static final BigDecimal  minShort = new BigDecimal( Short.MIN_VALUE );
    public static final BigDecimal  maxShort = new BigDecimal( Short.MAX_VALUE );
    public static final BigDecimal  minInt = new BigDecimal( Integer.MIN_VALUE );
    public static final BigDecimal  maxInt = new BigDecimal( Integer.MAX_VALUE );
    public static final BigDecimal  minLong = new BigDecimal( Long.MIN_VALUE );
    public static final BigDecimal  maxLong = new BigDecimal( Long.MAX_VALUE );

	/** Scale of the decimal value. */
	int 				scale;

	// By recording the session we avoid casting the connection every time.
	DrdaConnection 	session;


    /**
     * The type is always typeCode157. The scale given here is replaced by the descriptor's scale
     * on every read.
     */
    public NumericData( BaseConnection connection, int maxLength, int scale )
    {
		super( connection, typeCode157, maxLength );
        session = ((DB2ImplConnection)connection.implConnection).drdaConnection;
        this.scale = scale;
	}

	/* DataValue interface implementation */
	public void materialize() throws SQLException {}

	/**
	 * Return a copy of the stored bytes.
	 * 
	 * @return copy of the value bytes.
	 */
	public final byte[] toByteArray() throws SQLException
	{
		// Only dataLength bytes are copied, since data may be longer than the value; a zero length
		// gives an empty array.
		byte[]		bytes = new byte[ dataLength ];
		System.arraycopy( data, 0, bytes, 0, dataLength);
		return bytes;
	}

	/**
	 * Get the value as a Java boolean.
	 */
	public final boolean getBoolean(BaseExceptions connection) throws SQLException
	{
		// NULL reads as false here and as zero in the other primitive getters.
		if (isNull) { return false; }

		// Any nonzero value is true, so 0.5 gives true.
		return session.datatypeIndexer.toBigDecimal( data, 0, dataLength, scale
			).doubleValue() != 0.0;
	}

	/**
	 * Get the value as a Java byte.
	 */
	public final byte getByte(BaseExceptions connection) throws SQLException
	{
		if (isNull) { return (byte) 0; }

		BigDecimal	d = session.datatypeIndexer.toBigDecimal( data, 0, dataLength, scale	);
		// byteValue would wrap silently, turning 200 into -56, so the range is checked first.
		// 127.5 exceeds maxByte and throws even though truncation would fit.
		if (( d.compareTo( maxByte ) > 0 ) || ( d.compareTo( minByte ) < 0 ))
            { throw connection.createException( 6104); }

        return d.byteValue();
    }

	/**
	 * Get the value as a Java short.
	 */
	public final short getShort(BaseExceptions connection) throws SQLException
	{
		if (isNull) { return (short) 0; }

		BigDecimal	d = session.datatypeIndexer.toBigDecimal( data, 0, dataLength, scale	);
		// Same guard as getByte: 40000 would otherwise wrap through shortValue.
		if (( d.compareTo( maxShort ) > 0 ) || ( d.compareTo( minShort ) < 0 ))
            throw connection.createException( 6104 );

	    return d.shortValue();
    }

	/**
	 * Get the value as a Java int.
	 */
	public final int getInt(BaseExceptions connection) throws SQLException {
		if (isNull) { return 0; }

		BigDecimal	d = session.datatypeIndexer.toBigDecimal( data, 0, dataLength, scale	);
		// Out-of-range values throw rather than wrap. In-range fractions truncate, so 12.7 gives
		// 12.
		if (( d.compareTo( maxInt ) > 0 ) || ( d.compareTo( minInt ) < 0 ))
        { throw connection.createException( 6104 ); }
		
	    return d.intValue();

    }

	/**
	 * Get the value as a Java long.
	 */
	public final long getLong(BaseExceptions connection) throws SQLException {
		if (isNull) { return 0; }

		BigDecimal	d = session.datatypeIndexer.toBigDecimal( data, 0, dataLength, scale	);
		// The check runs against the full decimal, so any value beyond the long range throws
		// instead of wrapping.
		if (( d.compareTo( maxLong ) > 0 ) || ( d.compareTo( minLong ) < 0 ))
        { throw connection.createException( 6104 ); }
		
        return d.longValue();
	}

	/**
	 * Get the value as a Java float.
	 */
	public final float getFloat(BaseExceptions connection) throws SQLException 
	{
		if (isNull) { return 0; }
		// There is no range check: precision may be lost, and values beyond the float range become
		// infinity.
		return (float) session.datatypeIndexer.toBigDecimal( data, 0, dataLength, scale).floatValue();
	}

	/**
	 * Get the value as a Java double.
	 */
	public final double getDouble(BaseExceptions connection) throws SQLException
	{
		if (isNull) { return 0; }

		return session.datatypeIndexer.toBigDecimal( data, 0, dataLength, scale).doubleValue();
	}

	/**
	 * Get the value as a Java BigDecimal.
	 * <p>
	 * Returns null if the value is NULL.
	 */
	public final BigDecimal getBigDecimal(BaseExceptions connection) throws SQLException 
	{
		if (isNull()) { return null; }
		return session.datatypeIndexer.toBigDecimal( data, 0, dataLength, scale);
	}

	/**
	 * Get the value as a Java String, cut to maxWidth characters unless
	 * maxWidth is -1.
	 * <p>
	 * Returns null if the value is NULL.
	 */
	public final String getString(int maxWidth, BaseExceptions connection) throws SQLException {
		if (isNull()) { return null; }
		String s = session.datatypeIndexer.toDecimalString( data, 0, dataLength, scale );
		// -1 means no limit. Otherwise the text is cut, so "123.45" with maxWidth 4 gives "123.".
		if (maxWidth == -1 || s.length() <= maxWidth ) { return s; }
		return s.substring(0, maxWidth);
	}

	/**
	 * Get the value as a Java Object.
	 * <p>
	 * Returns null if the value is NULL.
	 */
	public final Object getObject() throws SQLException
	{
		if (isNull) { return null; }
		return  session.datatypeIndexer.toObject( data, 0, dataLength, scale	);
	}

    /**
     * Read a row value from the transport into this object, taking the
     * scale from the column descriptor.
     */
    public void readRowData(DrdaRequest request,DrdaBuffer in_data,ColumnDescriptor derda) 
        throws SQLException,DrdaException
    {
        // The scale must come from this descriptor so that later conversions match the bytes read
        // next.
        scale = derda.scale;
        // Bytes are read into the existing array, up to the descriptor's maxLength.
        dataLength = derda.dataType.readBytes(in_data, derda, data, 0, derda.length);
    }

    /**
     * Read a parameter value from the transport into this object, taking the
     * scale from the column descriptor, and pass the bytes on to the
     * parameter holder when it holds another value.
     */
    public void readParameterData(
                            final DrdaRequest   request,
                            final DrdaBuffer    in_data,
                            final ColumnDescriptor  derda)
        throws SQLException,DrdaException
    {
        scale = derda.scale;
        dataLength = derda.dataType.readBytes(in_data, derda, data, 0, derda.length);
        // A holder that already holds this object sees the new bytes through it. Any other holder
        // is given the bytes.
        if (derda.parameter.getData() != this)
        {
            // Hand the holder an array of exactly the read length.
            byte in_fdoca_bytes[] = data;
            // The array is passed as-is only when its length equals the read length, which avoids
            // a copy.
            if(in_fdoca_bytes.length != dataLength)
            {
                in_fdoca_bytes = new byte[dataLength];
                // Data valid up to real length
                System.arraycopy(
                        data,
                        0,
                        in_fdoca_bytes,
                        0,
                        dataLength );
            }
            derda.parameter.setBytes(in_fdoca_bytes ,type);
        }
    }

    /**
     * writeBooleanFlag returns the null flag; when it is true only the indicator is written.
     */
    final public void writeParameterData (final DrdaRequest pipe, 
                                    final DrdaWriter data, 
                                    final ColumnDescriptor derda) 
        throws SQLException  , DrdaException{
        // Nothing more is written for a null value.
        if (DrdaDataType.writeBooleanFlag(data, isNull)) { return; }

        // Write out an array of bytes
        derda.dataType.writeBytes(pipe, data, derda, 
            this.data, 0, dataLength );
    }

	/**
	 * Get the length of the stored data.
	 */
	public final int getLength() throws SQLException
	{
		return dataLength;
	}

	/**
	 * Return the length of the stored data.
	 */
	public final int getStreamLength()
		 throws SQLException
	{
		return dataLength;
	}

	/**
	 * No conversion is needed; returns the length of the stored data.
	 */
	public final int convertTo(CharConverter sourceConverter) 
		 throws SQLException {	return dataLength; }

    /**
     * This value cannot be reset.
     */
	public final boolean canReset() {
		// The bytes are held in memory, so there is no stream to rewind.
		return false;
	}

	/**
     * Null values are not supported by this type.
     * 
     * @param null1
     *            Contains true if this is a NULL data value
	 */
	public void setNull(boolean null1) throws SQLException {
		// False is accepted with no effect.
		if (null1) throw DrdaDataType.unsupportedConversion(getClass().toString(), "null");
	}

    /** Accepts only its own type code. */
    @Override
    public final boolean isCompatibleType(int otherType)
    {
        return otherType == type;
    }
}
