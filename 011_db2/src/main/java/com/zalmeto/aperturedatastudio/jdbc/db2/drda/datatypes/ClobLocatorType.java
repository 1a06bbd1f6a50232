package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.BaseModifiedFormattedData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;
import java.sql.Types;

/**
 * DRDA datatype for CLOB locators (type code 26, SQL type 964).
 *
 * Skipping values and writing format descriptors are not supported
 * by this type and report an internal error.
 */
public class ClobLocatorType
        extends DrdaDataType {
    private static String footprint = "$Revision$";
    /**
     * Create a DataType instance.
     *
     * @param session  the Drda session context implementing protocol
     */
    public ClobLocatorType(DrdaConnection session) {
        // Type code 26 and SQL type 964 mark the locator form. The name "CLOB" and Types.CLOB are
        // the same ones ClobType uses, so JDBC callers see an ordinary CLOB.
        super(session, (short) 26, 964, "CLOB", Types.CLOB);
        this.lobType        = true;
        this.usesLocator    = true;
        this.fixedLength    = false;
        this.variableLength = true;
        this.bytesPerChar = 1;
        this.hasDescriptor  = true;

        // copy input/output codecs from session
        this.asciiInputCodec = this.session.asciiConverter;
        // The codecs are read from the session once, here. A session that later replaces its codec
        // fields is not seen by this instance.
        this.inputCodec = this.session.serverCodePageConverter;

        this.asciiOutputCodec = this.session.asciiConverter;
        this.outputCodec = this.session.sbcsConverter;

    }

    /**
     * Set the array length value for the column descriptor.
     *
     * @param column     the descriptor for the column whose length is specified
     * @param drdaType   the actual DRDA protocol type code for the column type
     * @param precision  the precision, or length value, specified by the type
     * @param scale      the scale value specified by the type
     * @param length     the array length, or the length specified by the type
     */
    @Override
    public final void setMetadata(ColumnDescriptor column, int drdaType,
            int precision, int scale, long length) {
        // A 0x8009 column with no precision has no known length, so it is reported at the maximum.
        // Lengths above Integer.MAX_VALUE are clamped because precision is an int; e.g.
        // 3,000,000,000 becomes 2,147,483,647. A zero length with any other type code gives
        // precision 0.
        if (precision == 0 && drdaType == 0x8009) {
            column.precision = Integer.MAX_VALUE;
            column.displaySize = Integer.MAX_VALUE;
        } else if (length > Integer.MAX_VALUE) {
            column.precision = Integer.MAX_VALUE;
            column.displaySize = Integer.MAX_VALUE;
        } else {
            column.precision = (int)length;
            column.displaySize = column.precision;
        }
        // Locators carry no padding or scale, so any earlier values are cleared.
        column.sqlType = drdaType;
        column.padding = 0;
        column.scale = 0;
    }

    /**
     * Allocate an instance for data represented by this type.
     *
     * @param column  the column definition for which
     *                a value instance is allocated.
     *
     * @return the allocated value container.
     */
    @Override
    public DataValue createValue(ColumnDescriptor column) {
        // If there's an override codec for the column, use it
        if (column.converter != null) {
            // A per-column override converter takes precedence over the type's input codec.
            return new BaseModifiedFormattedData(session.implConn.connection, session,
                    column.converter);
        }
        return new BaseModifiedFormattedData(session.implConn.connection, session, inputCodec);
    }

    /**
     * Skipping a data value is not supported for this type;
     * an internal error is reported.
     *
     * @param source  the source of data bytes to skip
     * @param column  the column descriptor of the column in the output row.
     *
     * @throws DrdaException
     * @throws SQLException
     */
    @Override
    public void skipValue(DrdaBuffer source, ColumnDescriptor column)
            throws DrdaException, SQLException {
        internalError("skipData not yet implemented on DRDAClobLocatorType");
    }

    /**
     * Writing the FDODSC format descriptor is not supported for this
     * type; an internal error is reported.
     *
     * @param dest        the request managing data flow
     * @param column      the column definition for which the descriptor is written
     * @param value       a DataValue instance for the column
     * @param dest2       target for the descriptor bytes
     * @param destOffs    the target buffer offset where the
     *                    descriptor is written
     * @param sendLevel7  passed through by the caller
     *
     * @return false
     *
     * @throws DrdaException
     * @throws SQLException
     */
    @Override
    public boolean writeDescriptor(DrdaRequest dest, ColumnDescriptor column,
            DataValue value, byte[] dest2,
            int destOffs, boolean sendLevel7)
            throws DrdaException, SQLException {
        internalError("writeFDODSC not yet implemented on DRDAClobLocatorType");
        // Reached only when internalError returns normally; callers then see false.
        return false;
    }
}
