/*
 * Holds an int in the inherited intValue field and moves it between the DRDA wire and statement
 * parameters. Reads decode through the column's data type, and parameter reads also pass the value
 * on through setIntValue. Writes send a null flag, then the value. Every length is fixed at 4
 * bytes, and SQL NULL can't be set.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.IntegerBaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

public class IntegerData extends IntegerBaseData implements DataValue
{
    private static String footprint="$Revision$";
    public IntegerData(BaseConnection c)
    {
        // 55 is this holder's type code; isCompatibleType also accepts 4.
        super(c, 55);
    }

    @Override
    public void materialize () throws SQLException
    { }

    @Override
    public void readRowData(DrdaRequest rdr, DrdaBuffer buf,
                            ColumnDescriptor cd)
        throws SQLException, DrdaException
    {
        intValue = cd.dataType.readInt(buf, cd);
    }

    @Override
    public void readParameterData(DrdaRequest rdr, DrdaBuffer buf,
                                  ColumnDescriptor cd)
        throws SQLException, DrdaException
    {
        intValue = cd.dataType.readInt(buf, cd);
        // Only a parameter backed by a different data object is updated, as this holder already
        // has the value.
        if (cd.parameter.getData() != this)
            cd.parameter.setIntValue(intValue);
    }

    @Override
    public final void writeParameterData(DrdaRequest rdr, DrdaWriter wrtr,
                                         ColumnDescriptor cd)
        throws SQLException, DrdaException
    {
        // The int is written only when writeBooleanFlag returns false.
        if (! DrdaDataType.writeBooleanFlag(wrtr, isNull))
            cd.dataType.writeInt(rdr, wrtr, cd, intValue);
    }

    /**
     * Length, stream length and converted length are 4 on every call, whatever converter is
     * passed.
     */
    @Override
    public final int getLength() throws SQLException
    {
        return 4;
    }

    @Override
    public final int getStreamLength() throws SQLException
    {
        return 4;
    }

    @Override
    public final int convertTo(CharConverter converter) throws SQLException
    {
        return 4;
    }

    @Override
    public final boolean canReset()
    {
        return false;
    }

    @Override
    public void setNull (boolean isNull) throws SQLException
    {
        // setNull(false) is a no-op; true throws, naming the type as "Integer" rather than the
        // class name.
        if (isNull)
            throw DrdaDataType.unsupportedConversion("Integer", "null");
    }

    @Override
    public final boolean isCompatibleType (int odbcType)
    {
        return (odbcType == type) || (odbcType == 4);
    }

    /**
     * Returns the field as stored, with no null check.
     */
    @Override
    public final int getInt () throws SQLException
    {
        return intValue;
    }

} // end of class IntegerData
