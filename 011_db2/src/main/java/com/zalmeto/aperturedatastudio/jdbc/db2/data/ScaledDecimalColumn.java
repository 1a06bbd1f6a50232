package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * <p>
 * This class represents an SQL decimal value that can be nullable.
 * </p>
 * 
 */
public class ScaledDecimalColumn extends DecimalData2 implements NullableDataValue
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
     * @param numOfLength
     *            the number value specifying the length of the decimal
     * @param numOfDecimals
     *            the length of the decimal places
     */
    public ScaledDecimalColumn(final BaseConnection connection, final int numOfLength,
            final int numOfDecimals)
    {
        // Length and decimal count are passed unchanged to DecimalData2; this class adds only null
        // handling and scaling.
        super(connection, numOfLength, numOfDecimals);
    }

    // ------------------------------------------------------------------------
    // Class Methods
    // ------------------------------------------------------------------------

    /**
     * Get the big decimal at the correct scale
     * 
     * @param scale
     *            the scale
     * @param exceptions
     *            the exceptions
     * @return BigDecimal
     * @throws SQLException
     *             on SQL error
     */
    @Override
    public final BigDecimal getScaledDecimal(final int scale, final BaseExceptions exceptions)
            throws SQLException
    {
        // getBigDecimal may return null; that null is returned as it is and never scaled.
        BigDecimal result = getBigDecimal(exceptions);
        if (result != null)
        {
            // ROUND_DOWN truncates toward zero rather than rounding, so 12.349 at scale 2 gives
            // 12.34 and -12.349 gives -12.34. A larger scale only pads zeros, so 1.5 at scale 3
            // gives 1.500.
            result = result.setScale(scale, BigDecimal.ROUND_DOWN);
        }
        return result;
    }

    // ------------------------------------------------------------------------
    // Class Overrides
    // ------------------------------------------------------------------------
    /** {@inheritDoc} */
    @Override
    public final boolean readNullFlag(final DrdaBuffer buffer, final ColumnDescriptor columnDescriptor)
            throws SQLException, DrdaException
    {
        // Any non-zero flag means null. The result is kept in nullFlag, so later writes and the
        // read methods below see the state of the last read.
        isNull = DrdaDataType.hasNonZeroFlag(buffer);
        return isNull;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean writeNullFlag(final DrdaWriter writer, final ColumnDescriptor columnDescriptor)
            throws SQLException, DrdaException
    {
        // Writes nullFlag as it stands, whether it came from the last read or from setNull, and
        // returns that same value.
        DrdaDataType.writeBooleanFlag(writer, isNull);
        return isNull;
    }

    /** {@inheritDoc} */
    @Override
    public final void readRowData(final DrdaRequest request, final DrdaBuffer buffer,
            final ColumnDescriptor columnDescriptor) throws SQLException, DrdaException
    {
        // The flag is read on every call, so nullFlag is reset for each row. When it is set, the
        // value held by the base type is not updated.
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
        // Only the flag changes; the value held by the base type is kept.
        this.isNull = nullFlag;
    }
}
