/*
 * Holds a double in the inherited doubleValue field and moves it between the DRDA wire and
 * statement parameters. Reads decode through the column's data type, and parameter reads also copy
 * the value into a separate parameter object. Writes send a null flag, then the value. Every
 * length is fixed at 8 bytes, and SQL NULL can't be set.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.DoubleBaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

public class DoubleData extends DoubleBaseData implements DataValue
{
    private static String footprint="$Revision$";
    public DoubleData(BaseConnection c)
    {
        // 58 is this holder's type code; isCompatibleType also accepts 7.
        super(c, 58);
    }

    @Override
    public void materialize () throws SQLException
    { }

    @Override
    public void readRowData(DrdaRequest rdr, DrdaBuffer buf,
                            ColumnDescriptor cd)
        throws SQLException, DrdaException
    {
        doubleValue = cd.dataType.readDouble(buf, cd);
    }

    @Override
    public void readParameterData(DrdaRequest rdr, DrdaBuffer buf,
                                  ColumnDescriptor cd)
        throws SQLException, DrdaException
    {
        doubleValue = cd.dataType.readDouble(buf, cd);
        // Only a parameter backed by a different data object is updated, as this holder already
        // has the value.
        if (cd.parameter.getData() != this)
            cd.parameter.setValue(doubleValue);
    }

    @Override
    public final void writeParameterData(DrdaRequest rdr, DrdaWriter wrtr,
                                         ColumnDescriptor cd)
        throws SQLException, DrdaException
    {
        // The double is written only when writeBooleanFlag returns false.
        if (! DrdaDataType.writeBooleanFlag(wrtr, isNull))
            cd.dataType.writeDouble(rdr, wrtr, cd, doubleValue);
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
        return (odbcType == type) || (odbcType == 7);
    }

    /**
     * Returns the field as stored, with no null check.
     */
    @Override
    public final double getDouble () throws SQLException
    {
        return doubleValue;
    }

} // end of class DoubleData
