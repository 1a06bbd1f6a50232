package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DecimalData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.ShortData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Two-byte signed SMALLINT (FD:OCA type 0x04). Wider Java values are range-checked before narrowing.
 */
public class SmallIntType extends FixedLengthType {
    private static String footprint = "$Revision$";

    public SmallIntType(DrdaConnection connection) {
        super(connection, (short)4, 500, "SMALLINT", Types.SMALLINT);
        this.maxLength = 2;
        this.descriptorLength = 2;
    }

    @Override
    public final void setMetadata(ColumnDescriptor column, int length, int precision, int scale, long dataLength) {
        column.precision = 5;
        column.displaySize = 6;
        column.length = 2;
        column.ccsid = 0;
        column.scale = 0;
    }

    @Override
    public DataValue createValue(ColumnDescriptor column) {
        return new ShortData(this.session.implConn.connection);
    }

    @Override
    public final boolean readBoolean(DrdaBuffer buffer, ColumnDescriptor column) throws SQLException, DrdaException {
        return buffer.readInt16() != 0;
    }

    @Override
    public final void writeBoolean(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, boolean value) throws DrdaException, SQLException {
        writer.writeShort(value ? 1 : 0);
    }

    @Override
    public final byte readByte(DrdaBuffer buffer, ColumnDescriptor column) throws SQLException, DrdaException {
        short value = buffer.readInt16();
        if (value < Byte.MIN_VALUE || value > Byte.MAX_VALUE) {
            throw this.session.exceptions.createException(6104);
        }
        return (byte)value;
    }

    @Override
    public final void writeByte(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, byte value) throws DrdaException, SQLException {
        writer.writeShort(value);
    }

    @Override
    public final short readShort(DrdaBuffer buffer, ColumnDescriptor column) throws SQLException, DrdaException {
        return buffer.readInt16();
    }

    @Override
    public final void writeShort(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, short value) throws DrdaException, SQLException {
        writer.writeShort(value);
    }

    @Override
    public final int readInt(DrdaBuffer buffer, ColumnDescriptor column) throws DrdaException, SQLException {
        return buffer.readInt16();
    }

    @Override
    public final void writeInt(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, int value) throws DrdaException, SQLException {
        this.writeLong(request, writer, column, value);
    }

    @Override
    public final long readLong(DrdaBuffer buffer, ColumnDescriptor column) throws DrdaException, SQLException {
        return buffer.readInt16();
    }

    @Override
    public final void writeLong(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, long value) throws DrdaException, SQLException {
        if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
            throw this.session.exceptions.createException(6104);
        }
        writer.writeShort((short)value);
    }

    @Override
    public final float readFloat(DrdaBuffer buffer, ColumnDescriptor column) throws SQLException, DrdaException {
        return buffer.readInt16();
    }

    @Override
    public final void writeFloat(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, float value) throws SQLException, DrdaException {
        this.writeDouble(request, writer, column, value);
    }

    @Override
    public final double readDouble(DrdaBuffer buffer, ColumnDescriptor column) throws DrdaException, SQLException {
        return buffer.readInt16();
    }

    @Override
    public final void writeDouble(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, double value) throws DrdaException, SQLException {
        if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
            throw this.session.exceptions.createException(6104);
        }
        writer.writeShort((short)value);
    }

    @Override
    public final BigDecimal readBigDecimal(DrdaBuffer buffer, ColumnDescriptor column) throws SQLException, DrdaException {
        return new BigDecimal(buffer.readInt16());
    }

    @Override
    public final void writeBigDecimal(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, BigDecimal value) throws SQLException, DrdaException {
        if (value.compareTo(DecimalData.MAX_SHORT) > 0 || value.compareTo(DecimalData.MIN_SHORT) < 0) {
            throw this.session.exceptions.createException(6104);
        }
        writer.writeShort(value.shortValue());
    }

    @Override
    public final String readString(DrdaBuffer buffer, ColumnDescriptor column) throws SQLException, DrdaException {
        return Short.toString(buffer.readInt16());
    }

    @Override
    public final void writeString(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, String value) throws SQLException, DrdaException {
        try {
            this.writeShort(request, writer, column, Short.parseShort(value));
        } catch (NumberFormatException e) {
            throw column.dataType.createByteUnsupportedException();
        }
    }
}
