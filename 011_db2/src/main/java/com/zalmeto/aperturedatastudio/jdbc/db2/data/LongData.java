/*
 * Holds a long in the inherited longValue field and moves it between the DRDA wire and statement
 * parameters. Reads decode through the column's data type, and parameter reads also pass the value
 * on through setLongValue. Writes send a null flag, then the value. Every length is fixed at 8
 * bytes, SQL NULL can't be set, and byte-array, Blob and Clob access are refused.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.AbstractBlob;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.AbstractClob;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.LongBaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

public class LongData extends LongBaseData implements DataValue
{
    private static String footprint="$Revision$";
    public LongData(BaseConnection c)
    {
        // 56 is this holder's type code; isCompatibleType also accepts 5.
        super(c, 56);
    }

    @Override
    public void materialize () throws SQLException
    { }

    @Override
    public void readRowData(DrdaRequest rdr, DrdaBuffer buf,
                            ColumnDescriptor cd)
        throws SQLException, DrdaException
    {
        longValue = cd.dataType.readLong(buf, cd);
    }

    @Override
    public void readParameterData(DrdaRequest rdr, DrdaBuffer buf,
                                  ColumnDescriptor cd)
        throws SQLException, DrdaException
    {
        longValue = cd.dataType.readLong(buf, cd);
        // Only a parameter backed by a different data object is updated, as this holder already
        // has the value.
        if (cd.parameter.getData() != this)
            cd.parameter.setLongValue(longValue);
    }

    @Override
    public final void writeParameterData(DrdaRequest rdr, DrdaWriter wrtr,
                                         ColumnDescriptor cd)
        throws SQLException, DrdaException
    {
        // The long is written only when writeBooleanFlag returns false.
        if (! DrdaDataType.writeBooleanFlag(wrtr, isNull))
            cd.dataType.writeLong(rdr, wrtr, cd, longValue);
    }

    /**
     * Length, stream length and converted length are 8 on every call, whatever converter is
     * passed.
     */
    @Override
    public final int getLength() throws SQLException
    {
        return 8;
    }

    @Override
    public final int getStreamLength() throws SQLException
    {
        return 8;
    }

    @Override
    public final int convertTo(CharConverter converter) throws SQLException
    {
        return 8;
    }

    @Override
    public final boolean canReset()
    {
        return false;
    }

    @Override
    public void setNull (boolean isNull) throws SQLException
    {
        // setNull(false) is a no-op; true throws an unsupported-conversion error.
        if (isNull)
            throw DrdaDataType.unsupportedConversion(this.getClass().toString(),
                                                     "null");
    }

    @Override
    public final boolean isCompatibleType (int odbcType)
    {
        return (odbcType == type) || (odbcType == 5);
    }

    /**
     * Returns the field as stored, with no null check.
     */
    @Override
    public final long getLong () throws SQLException
    {
        return longValue;
    }

    /**
     * These three methods always throw: a long can't be set from a byte array, nor read as a Blob
     * or Clob.
     */
    public final int setBytes(byte[] value, int offset, int length) throws SQLException
    { throw DrdaDataType.unsupportedConversion("Long", "byte[]"); }

    public final AbstractBlob getBlob() throws SQLException
    { throw DrdaDataType.unsupportedConversion("Long", "Blob"); }

    public final AbstractClob getClob() throws SQLException
    { throw DrdaDataType.unsupportedConversion("Long", "Clob"); }
} // end of class LongData
