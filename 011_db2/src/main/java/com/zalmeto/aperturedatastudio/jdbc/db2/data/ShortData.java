/*
 * Holds a short in the inherited shortValue field and moves it between the DRDA wire and statement
 * parameters. Row reads take two bytes straight from the buffer, while parameter reads go through
 * the column's data type and also copy the value into a separate parameter object. Writes send a
 * null flag, then the value. Every length is fixed at 2 bytes, and SQL NULL can't be set.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.TypedBaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

public class ShortData extends TypedBaseData implements DataValue
{
    private static String footprint="$Revision$";
    public ShortData(BaseConnection c)
    {
        // 54 is this holder's type code; isCompatibleType also accepts 3.
        super(c, 54);
    }

    @Override
    public void materialize () throws SQLException
    { }

    @Override
    public void readRowData(DrdaRequest rdr, DrdaBuffer buf,
                            ColumnDescriptor cd)
        throws SQLException, DrdaException
    {
        // Reads a 16-bit integer directly from the buffer, bypassing cd.dataType, unlike
        // readParameterData below.
        shortValue = buf.readInt16();
    }

    @Override
    public void readParameterData(DrdaRequest rdr, DrdaBuffer buf,
                                  ColumnDescriptor cd)
        throws SQLException, DrdaException
    {
        shortValue = cd.dataType.readShort(buf, cd);
        // Only a parameter backed by a different data object is updated, as this holder already
        // has the value.
        if (cd.parameter.getData() != this)
            cd.parameter.setValue(shortValue);
    }

    @Override
    public final void writeParameterData(DrdaRequest rdr, DrdaWriter wrtr,
                                         ColumnDescriptor cd)
        throws SQLException, DrdaException
    {
        // The short is written only when writeBooleanFlag returns false.
        if (! DrdaDataType.writeBooleanFlag(wrtr, isNull))
            cd.dataType.writeShort(rdr, wrtr, cd, shortValue);
    }

    /**
     * Length, stream length and converted length are 2 on every call, whatever converter is
     * passed.
     */
    @Override
    public final int getLength() throws SQLException
    {
        return 2;
    }

    @Override
    public final int getStreamLength() throws SQLException
    {
        return 2;
    }

    @Override
    public final int convertTo(CharConverter converter) throws SQLException
    {
        return 2;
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
        return (odbcType == type) || (odbcType == 3);
    }

    /**
     * Returns the field as stored, with no null check.
     */
    @Override
    public final short getShort () throws SQLException
    {
        return shortValue;
    }

} // end of class ShortData
