package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

/**
 * <p>
 * This class represents an SQL timestamp value that can be nullable.
 * </p>
 * 
 */
public class NullableBinaryData extends TimestampData implements NullableDataValue
{
    /** Revision marker. */
    private static String footprint = "$Revision$";

    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------
    
    /**
     * Constructor
     * 
     * @param connection
     *            the connection for which this data is made
     */
    public NullableBinaryData(final BaseConnection connection)
    {
        super(connection);
    }
    
    // ------------------------------------------------------------------------
    // Class Overrides
    // ------------------------------------------------------------------------
    /** {@inheritDoc} */
    @Override
    public final boolean readNullFlag(final DrdaBuffer buffer, final ColumnDescriptor columnDescriptor)
            throws SQLException, DrdaException
    {
        // Any non-zero flag means null. The result is stored in nullFlag, so the next write and
        // the read methods below see the state of the last read.
        isNull = DrdaDataType.hasNonZeroFlag(buffer);
        return isNull;
    }
    
    /** {@inheritDoc} */
    @Override
    public final boolean writeNullFlag(final DrdaWriter writer, final ColumnDescriptor columnDescriptor)
            throws SQLException, DrdaException
    {
        // Writes nullFlag as it stands, whether set by the last read or by setNull, and returns
        // that same value.
        DrdaDataType.writeBooleanFlag(writer, isNull);
        return isNull;
    }
    
    /** {@inheritDoc} */
    @Override
    public final void readRowData(final DrdaRequest request, final DrdaBuffer buffer,
            final ColumnDescriptor columnDescriptor) throws SQLException, DrdaException
    {
        // The flag is read on every call, so nullFlag is reset for each row. When it is set, the
        // value held by TimestampData is not updated.
        if (!readNullFlag(buffer, columnDescriptor)) // Only read the data if
                                                     // the null flag isnt set
        {
            super.readRowData(request, buffer, columnDescriptor);
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public final void readParameterData(final DrdaRequest request, final DrdaBuffer buffer,
            final ColumnDescriptor columnDescriptor) throws SQLException, DrdaException
    {
        if (readNullFlag(buffer, columnDescriptor))
        {
            // A null parameter is recorded on the descriptor's data with this column's type, in
            // place of a value.
            columnDescriptor.holder.rejectOffset(type);
        }
        else
        {
            super.readParameterData(request, buffer, columnDescriptor);
        }
    }
    
    /**
     * Set the null flag of this column
     * 
     * @param nullFlag
     *            boolean
     * @throws SQLException
     *             on SQL error
     */
    @Override
    public final void setNull(final boolean nullFlag) throws SQLException
    {
        // Only the flag changes; the value held by TimestampData is kept.
        this.isNull = nullFlag;
    }
}
