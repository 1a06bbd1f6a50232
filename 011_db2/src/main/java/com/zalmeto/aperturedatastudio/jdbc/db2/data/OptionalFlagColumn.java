/*
 * Wraps the inherited short handling with a null flag held in the inherited isNull field. Both
 * read methods call readNullFlag first and pass to the parent only when the flag is false.
 * writeNullFlag and setNull share that field, so the written flag is always the last one read or
 * set.
 */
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
 * This class represents an SQL short value that can be nullable.
 * </p>
 * 
 */
public class OptionalFlagColumn extends ShortData implements NullableDataValue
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
     *            The connection for which this data is made
     */
    public OptionalFlagColumn(final BaseConnection connection)
    {
        super(connection);
    }

    /** {@inheritDoc} */
    @Override
    public final boolean readNullFlag(final DrdaBuffer buffer, final ColumnDescriptor meta)
            throws SQLException, DrdaException
    {
        // The flag is saved in isNull as well as returned, which keeps the shared state current
        // for later writes.
        isNull = DrdaDataType.hasNonZeroFlag(buffer);
        return isNull;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean writeNullFlag(final DrdaWriter buffer, final ColumnDescriptor meta)
            throws SQLException, DrdaException
    {
        // Writes the current isNull and returns it; the parameter named buffer is the writer here.
        DrdaDataType.writeBooleanFlag(buffer, isNull);
        return isNull;
    }

    /** {@inheritDoc} */
    @Override
    public final void readRowData(final DrdaRequest netsql, final DrdaBuffer buffer,
            final ColumnDescriptor meta) throws SQLException, DrdaException
    {
        // Example: a true flag leaves the short unread, and only the flag is consumed.
        if (!readNullFlag(buffer, meta)) // Only read the data if the null flag
                                         // isnt set
        {
            super.readRowData(netsql, buffer, meta);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void readParameterData(final DrdaRequest netsql, final DrdaBuffer buffer,
            final ColumnDescriptor meta) throws SQLException, DrdaException
    {
        if (readNullFlag(buffer, meta))
        {
            // A null parameter carries no short, so its type is handed to the holder of meta
            // through rejectOffset.
            meta.holder.rejectOffset(type);
        }
        else
        {
            // Reached only for a false flag, so the parent reads the short parameter.
            super.readParameterData(netsql, buffer, meta);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void setNull(final boolean nullFlag) throws SQLException
    {
        // Changes the flag only; the next writeNullFlag writes it.
        this.isNull = nullFlag;
    }
}
