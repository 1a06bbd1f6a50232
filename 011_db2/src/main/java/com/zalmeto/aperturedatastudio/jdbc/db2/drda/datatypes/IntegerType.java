/*
 * Converts between a four-byte integer column and Java types for a DRDA connection. Each read
 * method gets one int from the buffer's readFloatBits and then widens, narrows or formats it. Each
 * other write method funnels into writeInt, which passes the int to the DrdaWriter. Long, float,
 * double and BigDecimal inputs are range-checked first and raise the session's exception for code
 * 6104 when out of range, and strings are parsed first. setMetadata gives the column a fixed
 * descriptor whatever sizes are reported.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DecimalData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.IntegerData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.math.BigDecimal;
import java.sql.SQLException;

public class IntegerType extends FixedLengthType {
    private static String footprint = "$Revision$";
    private static final int INTEGER_LENGTH = 4;

    public IntegerType(DrdaConnection connection) {
        super(connection, (short)2, 496, "INTEGER", 4);
        // The superclass constructor runs first, then both length fields are set to four.
        this.maxLength = 4;
        this.descriptorLength = 4;
    }

    @Override
    public final void setMetadata(ColumnDescriptor column, int length, int precision, int scale, long dataLength) {
        column.precision = 10;
        column.displaySize = 11;
        column.length = 4;
        column.ccsid = 0;
        column.scale = 0;
    }

    @Override
    public DataValue createValue(ColumnDescriptor column) {
        return new IntegerData(this.session.implConn.connection);
    }

    @Override
    public final boolean readBoolean(DrdaBuffer buffer, ColumnDescriptor column) throws SQLException, DrdaException {
        // Any nonzero value reads as true, so -1 and 7 both give true.
        return buffer.readFloatBits() != 0;
    }

    @Override
    public final void writeBoolean(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, boolean value) throws DrdaException, SQLException {
        this.writeInt(request, writer, column, value ? 1 : 0);
    }

    @Override
    public final byte readByte(DrdaBuffer buffer, ColumnDescriptor column) throws SQLException, DrdaException {
        // The narrowing cast keeps only the low 8 bits, so a stored 300 reads as 44 with no error.
        return (byte)buffer.readFloatBits();
    }

    @Override
    public final void writeByte(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, byte value) throws DrdaException, SQLException {
        this.writeInt(request, writer, column, value);
    }

    @Override
    public final short readShort(DrdaBuffer buffer, ColumnDescriptor column) throws SQLException, DrdaException {
        // The cast keeps the low 16 bits, so a stored 70000 reads as 4464 (70000 - 65536).
        return (short)buffer.readFloatBits();
    }

    @Override
    public final void writeShort(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, short value) throws DrdaException, SQLException {
        this.writeInt(request, writer, column, value);
    }

    @Override
    public final int readInt(DrdaBuffer buffer, ColumnDescriptor column) throws DrdaException, SQLException {
        return buffer.readFloatBits();
    }

    @Override
    public final void writeInt(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, int value) throws DrdaException, SQLException {
        writer.writeInt(value);
    }

    @Override
    public final long readLong(DrdaBuffer buffer, ColumnDescriptor column) throws DrdaException, SQLException {
        return buffer.readFloatBits();
    }

    @Override
    public final void writeLong(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, long value) throws DrdaException, SQLException {
        // Bounds are inclusive. A long such as 3000000000 is rejected rather than being cut down
        // to 32 bits.
        if (value >= -2147483648L && value <= 2147483647L) {
            this.writeInt(request, writer, column, (int)value);
        } else {
            throw this.session.exceptions.createException(6104);
        }
    }

    @Override
    public final float readFloat(DrdaBuffer buffer, ColumnDescriptor column) throws SQLException, DrdaException {
        return buffer.readFloatBits();
    }

    @Override
    public final void writeFloat(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, float value) throws SQLException, DrdaException {
        // Values outside the float bounds are rejected. Values inside them are cast, which
        // truncates toward zero, so 3.9f writes 3 and -3.9f writes -3.
        if (!(value < -2.1474836E9F) && !(value > 2.1474836E9F)) {
            this.writeInt(request, writer, column, (int)value);
        } else {
            throw this.session.exceptions.createException(6104);
        }
    }

    @Override
    public final double readDouble(DrdaBuffer buffer, ColumnDescriptor column) throws DrdaException, SQLException {
        return buffer.readFloatBits();
    }

    @Override
    public final void writeDouble(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, double value) throws DrdaException, SQLException {
        // Values within the inclusive int range are cast with truncation toward zero, so 12.7
        // writes 12. 2147483647.5 exceeds the upper bound and is rejected.
        if (!(value < -2.147483648E9) && !(value > 2.147483647E9)) {
            this.writeInt(request, writer, column, (int)value);
        } else {
            throw this.session.exceptions.createException(6104);
        }
    }

    @Override
    public final BigDecimal readBigDecimal(DrdaBuffer buffer, ColumnDescriptor column) throws SQLException, DrdaException {
        return new BigDecimal(buffer.readFloatBits());
    }

    @Override
    public final void writeBigDecimal(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, BigDecimal value) throws SQLException, DrdaException {
        // Only values between DecimalData.MIN_INT and MAX_INT inclusive pass. intValue then drops
        // any fraction, so 12.9 writes 12.
        if (value.compareTo(DecimalData.MAX_INT) <= 0 && value.compareTo(DecimalData.MIN_INT) >= 0) {
            this.writeInt(request, writer, column, value.intValue());
        } else {
            throw this.session.exceptions.createException(6104);
        }
    }

    @Override
    public final String readString(DrdaBuffer buffer, ColumnDescriptor column) throws SQLException, DrdaException {
        return Integer.toString(buffer.readFloatBits());
    }

    @Override
    public final void writeString(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, String value) throws SQLException, DrdaException {
        try {
            // Integer.parseInt accepts only an optional sign and digits. "12.0", " 5", null and
            // values beyond the int range all throw NumberFormatException.
            this.writeInt(request, writer, column, Integer.parseInt(value));
        } catch (NumberFormatException e) {
            // A parse failure is reported through the column's data type, not through code 6104.
            throw column.dataType.createByteUnsupportedException();
        }
    }
}
