/*
 * Holds one decimal value as raw wire bytes in `data`, read and written unchanged, and decodes it
 * on each getter call through `DrdaConstants.decimalKind` and `toBigDecimal`. Kinds 0, 1 and 2 map
 * to NaN, negative infinity and positive infinity in `getString`, `getFloat` and `getDouble`.
 * `getBigDecimal`, `getBoolean` and the integral getters accept only kind 3 and otherwise raise
 * error 6104. The integral getters compare against the static `BigDecimal` bounds before
 * narrowing, and a null value reads as null, zero or false.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BinaryBaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.SQLException;

public class DecimalData extends BinaryBaseData implements DataValue
{
    private static String footprint = "$Revision$";
    /**
     * Bounds for the narrowing getters; `compareTo` ignores scale, so 127 and 127.00 both compare
     * equal to `MAX_BYTE`.
     */
    public static final BigDecimal MIN_BYTE = new BigDecimal(Byte.MIN_VALUE);
    public static final BigDecimal MAX_BYTE = new BigDecimal(Byte.MAX_VALUE);
    public static final BigDecimal MIN_SHORT = new BigDecimal(Short.MIN_VALUE);
    public static final BigDecimal MAX_SHORT = new BigDecimal(Short.MAX_VALUE);
    public static final BigDecimal MIN_INT = new BigDecimal(Integer.MIN_VALUE);
    public static final BigDecimal MAX_INT = new BigDecimal(Integer.MAX_VALUE);
    public static final BigDecimal MIN_LONG = new BigDecimal(Long.MIN_VALUE);
    public static final BigDecimal MAX_LONG = new BigDecimal(Long.MAX_VALUE);


    /**
     * `new BigDecimal(double)` keeps the exact binary value, so these are the full expansions of
     * the largest finite double.
     */
    public static final BigDecimal MAX_DOUBLE = new BigDecimal(Double.MAX_VALUE);
    public static final BigDecimal MIN_DOUBLE = new BigDecimal(-Double.MAX_VALUE);

    //max float value 3.40282347×10^38
    public static final BigDecimal MAX_FLOAT = new BigDecimal(Float.MAX_VALUE);
    /**
     * Rounded to 8 significant digits by the `MathContext`, while `MAX_FLOAT` keeps the exact
     * expansion, so the two float bounds are not exact negatives of each other.
     */
    public static final BigDecimal MIN_FLOAT = new BigDecimal(-Float.MAX_VALUE, new MathContext(8));

    public DecimalData(BaseConnection connection_){
        super(connection_, 155, 16);
    }

    @Override
    public void materialize() throws SQLException {
        //do nothing
    }

    @Override
    public final BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
    {
        if ( isNull) return null;
        // Only kind 3 is converted; kinds 0, 1 and 2, which `getDouble` turns into NaN and the
        // infinities, and any other kind raise error 6104.
        if ( DrdaConstants.decimalKind( data, 0) != 3 )
        {
            throw exceptions.getError( 6104);
        }

        return DrdaConstants.toBigDecimal( data, 0, dataLength);
    }

    @Override
    public final BaseData copy() throws SQLException {
        // The new array is sized like `data.length` but only `dataLength` bytes are filled; a null
        // copy keeps the new object's own default array and length.
        DecimalData dv = new DecimalData(connection );

        dv.isNull = isNull;

        if ( !isNull ){
            dv.data = new byte[ data.length ];
            System.arraycopy( data, 0, dv.data, 0, dataLength );
            dv.dataLength = dataLength;
        }

        return dv;
    }

    @Override
    public final String getString(int scale, BaseExceptions exceptions) throws SQLException
    {
        if ( isNull) return null;

        // Kinds 0, 1 and 2 become the strings that `Double.toString` gives: "NaN", "-Infinity" and
        // "Infinity".
        switch ( DrdaConstants.decimalKind(data, 0) )
        {
        case 0:
            return Double.toString(Double.NaN);
        case 1:
            return Double.toString(Double.NEGATIVE_INFINITY);
        case 2:
            return Double.toString(Double.POSITIVE_INFINITY);
        }

        try
        {
            String temp =  DrdaConstants.toBigDecimal( data, 0, dataLength).toString();
            // Here `scale` is a character limit, not a decimal scale: with scale 3, "123.45"
            // becomes "123". A value of -1 means no limit.
            if (scale!=-1 && temp.length()>scale)
                return temp.substring(0, scale);

            return temp;
        }
        catch (Exception e)
        {
            // An `SQLException` from decoding passes through unchanged; any other failure is
            // reported as error 6024.
            if (e instanceof SQLException)
            {
                throw (SQLException)e;
            }
            throw exceptions.getError( 6024);
        }
    }

    @Override
    public final boolean getBoolean(BaseExceptions exceptions) throws SQLException
    {
        if ( isNull) return false;

        if ( DrdaConstants.decimalKind(data, 0) != 3 )
        {
            throw exceptions.getError( 6104);
        }

        // True for any value that is nonzero after conversion to double.
        return DrdaConstants.toBigDecimal( data, 0, dataLength).doubleValue() != 0.0;
    }

    @Override
    public final byte getByte(BaseExceptions exceptions) throws SQLException
    {
        if ( isNull) return 0;

        if ( DrdaConstants.decimalKind(data, 0) != 3 )
        {
            throw exceptions.getError( 6104);
        }

        BigDecimal bd = DrdaConstants.toBigDecimal( data, 0, dataLength);
        // Checked before narrowing so that out-of-range values raise 6104 instead of wrapping: 200
        // exceeds `MAX_BYTE` 127 and fails, while 12.7 passes and `byteValue` drops the fraction,
        // giving 12.
        if ( bd.compareTo( MAX_BYTE) <= 0 && bd.compareTo( MIN_BYTE) >= 0 )
        {
            return bd.byteValue();
        }

        throw exceptions.getError( 6104);
    }

    @Override
    public final short getShort(BaseExceptions exceptions) throws SQLException
    {
        if ( isNull) return 0;

        if ( DrdaConstants.decimalKind(data, 0) != 3 )
        {
            throw exceptions.getError( 6104);
        }

        BigDecimal bd = DrdaConstants.toBigDecimal( data, 0, dataLength);
        if ( bd.compareTo( MAX_SHORT) <= 0 && bd.compareTo( MIN_SHORT) >= 0 )
        {
            return bd.shortValue();
        }

        throw exceptions.getError( 6104);
    }

    @Override
    public final int getInt(BaseExceptions exceptions) throws SQLException
    {
        if ( isNull) return 0;

        if ( DrdaConstants.decimalKind(data, 0) != 3 )
        {
            throw exceptions.getError( 6104);
        }

        BigDecimal bd = DrdaConstants.toBigDecimal( data, 0, dataLength);
        // Same bound check as `getByte` against int limits: 3000000000 exceeds 2147483647 and
        // raises 6104.
        if ( bd.compareTo( MAX_INT) <= 0 && bd.compareTo( MIN_INT) >= 0 )
        {
            return bd.intValue();
        }

        throw exceptions.getError( 6104);
    }

    @Override
    public final long getLong(BaseExceptions exceptions) throws SQLException
    {
        if ( isNull) return 0L;

        if ( DrdaConstants.decimalKind( data, 0) != 3 )
        {
            throw exceptions.getError( 6104);
        }

        BigDecimal bd = DrdaConstants.toBigDecimal( data, 0, dataLength);
        if ( bd.compareTo( MAX_LONG) <= 0 && bd.compareTo( MIN_LONG) >= 0 )
        {
            return bd.longValue();
        }

        throw exceptions.getError( 6104);
    }

    @Override
    public final float getFloat(BaseExceptions exceptions) throws SQLException
    {
        if ( isNull) return 0.0f;

        switch ( DrdaConstants.decimalKind(data, 0) )
        {
        case 0:
            return Float.NaN;
        case 1:
            return Float.NEGATIVE_INFINITY;
        case 2:
            return Float.POSITIVE_INFINITY;
        }

        // `floatValue` yields an infinity for magnitudes beyond float range rather than an error.
        return DrdaConstants.toBigDecimal( data, 0, dataLength).floatValue();
    }

    @Override
    public final double getDouble(BaseExceptions exceptions) throws SQLException
    {
        if ( isNull)  return 0.0d;

        switch ( DrdaConstants.decimalKind(data, 0) )
        {
        case 0:
            return Double.NaN;
        case 1:
            return Double.NEGATIVE_INFINITY;
        case 2:
            return Double.POSITIVE_INFINITY;
        }

        return DrdaConstants.toBigDecimal( data, 0, dataLength).doubleValue();
    }

    @Override
    public final Object getObject() throws SQLException
    {
        if ( isNull) return null;

        // Returns the decoded `BigDecimal` without the `decimalKind` check that the typed getters
        // make.
        return DrdaConstants.toBigDecimal( data, 0, dataLength);
    }

    @Override
    public void readRowData(DrdaRequest request, DrdaBuffer bbuffer, ColumnDescriptor cd) throws SQLException, DrdaException
    {
        // Stores the count of bytes the descriptor's data type reads, up to `cd.length`; nothing
        // is decoded until a getter runs.
        dataLength = cd.dataType.readBytes( bbuffer, cd, data, 0, cd.length);
    }

    @Override
    public void readParameterData(DrdaRequest request, DrdaBuffer buffer, ColumnDescriptor cd) throws SQLException, DrdaException
    {
        dataLength = cd.dataType.readBytes( buffer, cd, data, 0, cd.length);

        // A parameter holding a different data object gets `data` itself when the lengths match,
        // otherwise a copy trimmed to `dataLength`.
        if ( cd.parameter.getData() != this )
        {
            byte [] lc = data;

            if ( lc.length != dataLength )
            {
                lc = new byte[ dataLength ];
                System.arraycopy( data, 0, lc, 0, dataLength );
            }

            cd.parameter.setBytes( lc, type);
        }
    }

    @Override
    public final void writeParameterData(DrdaRequest request, DrdaWriter buffer, ColumnDescriptor cd) throws SQLException, DrdaException
    {
        // Nothing more is written when `writeBooleanFlag` returns true for `isNull`; otherwise the
        // raw bytes go out unchanged.
        if ( DrdaDataType.writeBooleanFlag(buffer, isNull) ) return;

        cd.dataType.writeBytes( request, buffer, cd, data, 0, dataLength);
    }

    /**
     * Length of the value in bytes.
     */
    @Override
    public final int getLength() throws SQLException
    {
        return dataLength;
    }

    /**
     * Length of the value as a stream.
     */
    @Override
    public final int getStreamLength() throws SQLException
    {
        return dataLength;
    }

    @Override
    public final int convertTo(CharConverter converter) throws SQLException
    {
        // Ignores `converter` and reports `dataLength`.
        return dataLength;
    }


    /**
     * Return false because this class does not implement reset.
     */
    @Override
    public final boolean canReset()
    {
        return false;
    }

    @Override
    public void setNull(boolean model)
            throws SQLException{
        // Only `setNull(true)` is refused; `setNull(false)` does nothing.
        if(model) throw DrdaDataType.unsupportedConversion(getClass().toString(), "null");
    }

    /** Accepts its own type code and the decimal code 8. */
    @Override
    public final boolean isCompatibleType(int otherType)
    {
        return otherType == type || otherType == 8;
    }
}
