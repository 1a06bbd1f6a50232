/*
 * Holds a DB2 decimal value as raw bytes in the inherited data buffer, with dataLength marking how
 * many bytes are valid and scale giving the decimal point position. Reads from a DrdaBuffer copy
 * the bytes in unchanged and take the scale from the column descriptor. Every getter then decodes
 * those bytes afresh through the connection's datatypeIndexer into a BigDecimal or string, so no
 * decoded value is cached. Narrowing integer getters range-check before converting and raise error
 * 6104 on overflow. Writing a parameter sends either the raw bytes or a re-encoded BigDecimal,
 * depending on the target data type's code, and the holder can't be set to SQL NULL.
 */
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

public class DecimalData2 extends BinaryBaseData implements DataValue
{
    private static String footprint="$Revision$";

    /**
     * Inclusive bounds for the narrowing getters, built once from the Java primitive limits.
     */
    public static final BigDecimal BYTE_MIN = new BigDecimal(Byte.MIN_VALUE);
    public static final BigDecimal BYTE_MAX = new BigDecimal(Byte.MAX_VALUE);
    public static final BigDecimal SHORT_MIN = new BigDecimal(Short.MIN_VALUE);
    public static final BigDecimal SHORT_MAX = new BigDecimal(Short.MAX_VALUE);
    public static final BigDecimal INT_MIN =
        new BigDecimal(Integer.MIN_VALUE);
    public static final BigDecimal INT_MAX =
        new BigDecimal(Integer.MAX_VALUE);
    public static final BigDecimal LONG_MIN = new BigDecimal(Long.MIN_VALUE);
    public static final BigDecimal LONG_MAX = new BigDecimal(Long.MAX_VALUE);

    /**
     * Scale used by every decode; it starts from the constructor and is replaced by the column
     * descriptor's scale on each read.
     */
    int scale;
    /**
     * Connection whose datatypeIndexer turns the stored bytes into a BigDecimal or text.
     */
    DrdaConnection decoder;

    /**
     * c.implConnection must be a DB2ImplConnection, or the cast throws ClassCastException.
     */
    public DecimalData2 (BaseConnection c, int tdd, int scale)
    {
        // 156 is this holder's type code; isCompatibleType also accepts 8.
        super(c, 156, tdd);
        decoder = ((DB2ImplConnection) c.implConnection).drdaConnection;
        this.scale = scale;
    }

    @Override
    public void materialize () throws SQLException
    { }

    @Override
    public final byte[] getBytes () throws SQLException
    {
        // Copies just the first dataLength bytes, since data can be longer than the value and
        // callers must not alter the holder's own buffer.
        byte [] copy = new byte[dataLength];
        System.arraycopy(data, 0, copy, 0, dataLength);
        return copy;
    }

    @Override
    public final BigDecimal getBigDecimal (BaseExceptions bl)
        throws SQLException
    {
        if (isNull())
            return null;
        return decoder.datatypeIndexer.toBigDecimal(data, 0, dataLength, scale);
    }

    @Override
    public final String getString (int size, BaseExceptions bl)
        throws SQLException
    {
        if (isNull())
            return null;
        String str = decoder.datatypeIndexer.toDecimalString(data, 0, dataLength,
                                                         scale);
        // A size of -1 means no limit; longer text is cut, not rounded, so "123.45" with size 4
        // gives "123.".
        if (size == -1 || str.length() <= size)
            return str;
        return str.substring(0, size);
    }

    @Override
    public final boolean getBoolean (BaseExceptions bl) throws SQLException
    {
        // Null reads as false; any nonzero value, even 0.001 at scale 3, reads as true.
        if (isNull)
            return false;
        return decoder.datatypeIndexer.toBigDecimal(data, 0, dataLength,
                                                   scale).doubleValue() !=
                        0.0;
    }

    @Override
    public final byte getByte (BaseExceptions bl) throws SQLException
    {
        if (isNull)
            return 0;
        BigDecimal v = decoder.datatypeIndexer.toBigDecimal(data, 0, dataLength, scale);
        // Both bounds are inclusive and are checked before the fraction is dropped, so 12.7 gives
        // 12 but 127.5 throws 6104 although its integer part fits.
        if (v.compareTo(BYTE_MAX) <= 0 && v.compareTo(BYTE_MIN) >= 0)
            return v.byteValue();
        throw bl.createException(6104);
    }

    @Override
    public final short getShort (BaseExceptions bl) throws SQLException
    {
        if (isNull)
            return 0;
        BigDecimal v = decoder.datatypeIndexer.toBigDecimal(data, 0, dataLength, scale);
        if (v.compareTo(SHORT_MAX) <= 0 && v.compareTo(SHORT_MIN) >= 0)
            return v.shortValue();
        throw bl.createException(6104);
    }

    @Override
    public final int getInt (BaseExceptions bl) throws SQLException
    {
        if (isNull)
            return 0;
        BigDecimal v = decoder.datatypeIndexer.toBigDecimal(data, 0, dataLength, scale);
        if (v.compareTo(INT_MAX) <= 0 && v.compareTo(INT_MIN) >= 0)
            return v.intValue();
        throw bl.createException(6104);
    }

    @Override
    public final long getLong (BaseExceptions bl) throws SQLException
    {
        if (isNull)
            return 0;
        BigDecimal v = decoder.datatypeIndexer.toBigDecimal(data, 0, dataLength, scale);
        if (v.compareTo(LONG_MAX) <= 0 && v.compareTo(LONG_MIN) >= 0)
            return v.longValue();
        throw bl.createException(6104);
    }

    @Override
    public final float getFloat (BaseExceptions bl) throws SQLException
    {
        // There is no range check here: a value too large for float becomes infinity, as
        // BigDecimal.floatValue does.
        if (isNull)
            return 0;
        return decoder.datatypeIndexer.toBigDecimal(data, 0, dataLength,
                                                   scale).floatValue();
    }

    @Override
    public final double getDouble (BaseExceptions bl) throws SQLException
    {
        if (isNull)
            return 0;
        return decoder.datatypeIndexer.toBigDecimal(data, 0, dataLength,
                                                   scale).doubleValue();
    }

    @Override
    public final Object getObject () throws SQLException
    {
        if (isNull)
            return null;
        return decoder.datatypeIndexer.toBigDecimal(data, 0, dataLength, scale);
    }

    @Override
    public void readRowData(DrdaRequest rdr, DrdaBuffer buf,
                            ColumnDescriptor cd)
        throws SQLException, DrdaException
    {
        // The scale is taken before the bytes are read, so later getters decode with the column's
        // scale; dataLength becomes whatever count readBytes reports for a request of cd.length
        // bytes.
        scale = cd.scale;
        dataLength = cd.dataType.readBytes(buf, cd,
                                                        data, 0,
                                                        cd.length);
    }

    @Override
    public void readParameterData(DrdaRequest rdr, DrdaBuffer buf,
                                  ColumnDescriptor cd)
        throws SQLException, DrdaException
    {
        scale = cd.scale;
        // The parameter gets the same scale so both sides decode the bytes alike.
        cd.parameter.scale = scale;
        dataLength = cd.dataType.readBytes(buf, cd, data, 0,
                                                              cd.length);
        // When the parameter's data is this holder, the bytes are already in place and nothing is
        // handed over.
        if (cd.parameter.getData() != this)
        {
            // hand over only the bytes actually read
            byte [] ba = data;
            // data is reused when it is exactly full; otherwise, for example 5 bytes read into a
            // 16-byte buffer, a new 5-byte array is made.
            if (data.length != dataLength)
                System.arraycopy(data, 0, ba = new byte[dataLength], 0,
                                 dataLength);
            cd.parameter.setBytes(ba, type);
        }
    }

    @Override
    public final void writeParameterData(DrdaRequest rdr, DrdaWriter wrtr,
                                         ColumnDescriptor cd)
        throws SQLException, DrdaException
    {
        // Value bytes follow only when writeBooleanFlag returns false; type code 15 receives the
        // stored bytes unchanged, and any other type gets the decoded BigDecimal to encode itself.
        if (! DrdaDataType.writeBooleanFlag(wrtr, isNull))
            if (cd.dataType.typeCode == 15)
                cd.dataType.writeBytes(rdr, wrtr, cd,
                                                                data, 0,
                                                                dataLength);
            else
                cd.dataType.writeBigDecimal(rdr, wrtr, cd,
                                                            decoder.datatypeIndexer.toBigDecimal(data, 0,
                                                                       dataLength,
                                                                       scale));
    }

    /**
     * Length, stream length and converted length all equal the stored byte count; the converter
     * argument is ignored.
     */
    @Override
    public final int getLength() throws SQLException
    {
        return dataLength;
    }

    @Override
    public final int getStreamLength() throws SQLException
    {
        return dataLength;
    }

    @Override
    public final int convertTo(CharConverter ccd) throws SQLException
    {
        return dataLength;
    }

    @Override
    public final boolean canReset()
    {
        return false;
    }

    @Override
    public void setNull (boolean isNull) throws SQLException
    {
        // Only false is accepted, and it changes nothing; true throws an unsupported-conversion
        // error.
        if (isNull)
            throw DrdaDataType.unsupportedConversion(this.getClass().toString(),
                                                     "null");
    }

    /** Accepts its own type code and the decimal code 8. */
    @Override
    public final boolean isCompatibleType(int otherType)
    {
        return otherType == type || otherType == 8;
    }
} // end of class DecimalData2
