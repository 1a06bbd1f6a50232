/*
 * Decimal value, built on ScaledDecimalData, that supports the DRDA data-value operations only as
 * far as null handling. Reads, length queries, conversion and setNull all raise an internal error.
 * writeParameterData writes the null indicator first and raises the error only when
 * writeBooleanFlag does not end the call, so a null parameter can still be sent.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ScaledDecimalData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

/**
 * Small decimal value whose DRDA reads, writes and length queries are not implemented.
 */
public class SmallDecimalData extends ScaledDecimalData implements DataValue {
    
    private static String footprint = "$Revision$";
    
    /**
     * Create an uninitialized decimal value.
     */
    public SmallDecimalData(BaseConnection connection)
    {
        super();
        setConnection (connection);
    }
    
    /**
     * There is nothing to load, so this returns without doing anything.
     */
    @Override
    public void materialize() throws SQLException {
    }

    @Override
    public void readRowData(DrdaRequest request,
                            DrdaBuffer buffer,
                            ColumnDescriptor columnDescriptor) 
        throws SQLException, DrdaException
    {
        // Each read of this value from a row buffer throws, so a result column of this type cannot
        // be fetched through this class.
        throw DrdaDataType.internalError("readRowData not yet implemented on DB2DataSmallDecimal");
    }

    @Override
    public void readParameterData(DrdaRequest request,
                                  DrdaBuffer buffer,
                                  ColumnDescriptor columnDescriptor) 
        throws SQLException, DrdaException
    {
        throw DrdaDataType.internalError("readParameterData not yet implemented on DB2DataSmallDecimal");
    }

    @Override
    public final void writeParameterData(DrdaRequest request,
                                       DrdaWriter writer,
                                       ColumnDescriptor columnDescriptor) 
        throws SQLException, DrdaException
    {
        // isNull is passed to writeBooleanFlag; a true result ends the call without error, and any
        // other result reaches the internal error.
        if (!DrdaDataType.writeBooleanFlag(writer, isNull))
            throw DrdaDataType.internalError("writeParameterData not yet implemented on DB2DataSmallDecimal");
    }

    @Override
    public final int getLength() throws SQLException {
        throw DrdaDataType.internalError("getLength not yet implemented on DB2DataSmallDecimal");
    }

    @Override
    public final int getStreamLength() throws SQLException {
        throw DrdaDataType.internalError("getBinaryLength not yet implemented on DB2DataSmallDecimal");
    }

    /**
     * Every length and conversion query throws, so callers cannot size this value for streaming or
     * convert it to characters.
     */
    @Override
    public final int convertTo(CharConverter converter) throws SQLException {
        throw DrdaDataType.internalError("getBinaryLengthForced not yet implemented on DB2DataSmallDecimal");
    }
    
    @Override
    public final boolean canReset() { return false; }    

    @Override
    public void setNull(boolean isDescribed) throws SQLException  {
        throw DrdaDataType.internalError("setNull not yet implemented on DB2DataSmallDecimal");
    }

    @Override
    public final boolean isCompatibleType(int sqlType) {
        // Compatible with its own type and the code 21 only.
        return sqlType == type || sqlType == 21;
    }
}
