/*
 * Reads and writes 8-byte DOUBLE column values, with every Java type converted through readDouble
 * and writeDouble. readDouble rebuilds the value from raw bits when the session reports
 * isLongBitsCapable, and otherwise lets the reader decode it. resolveType hands 4-byte columns to
 * another session type. writeDescriptor, for parameters not described by the server or in local
 * requests, can re-describe a NaN value as the connection's type 187. This happens only when the
 * SQLDA flag is set and the session supports DECFLOAT, and that type then writes the descriptor
 * instead.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DecimalData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DoubleData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.FloatData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;
import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * DRDA fixed length type handler for DOUBLE values.
 */
public class DoubleType extends FixedLengthType {

    static final int DOUBLE_LENGTH = 8;

    public DoubleType(DrdaConnection session) {
        super(session, (short) 10, 480,
            "DOUBLE", DOUBLE_LENGTH);
        maxLength = 8;
        defaultLength = 8;
    }

    @Override
    public final void setMetadata(ColumnDescriptor column,
                                  int length,
                                  int db2Type,
                                  int ccsid,
                                  long codePage) {
        // The metadata is fixed whatever length is passed: precision 53, display size 60, length
        // 8, no digits or scale.
        column.precision = 53;
        column.displaySize = 60;
        column.length = 8;
        column.digits = 0;
        column.scale = 0;
    }

    @Override
    public DrdaDataType resolveType(boolean increase,
                                     int length,
                                     int db2Type) {
        // A 4-byte column is resolved to the session's type 12 instead of being read as a double;
        // every other length keeps this handler. The increase and db2Type arguments are ignored.
        if (length == 4) {
            return session.getDataType(12);
        } else {
            return this;
        }
    }

    @Override
    public DataValue createValue(ColumnDescriptor pmd) {
        return new DoubleData(session.implConn.connection);
    }

    @Override
    public final boolean writeDescriptor(DrdaRequest request,
                                   ColumnDescriptor column,
                                   DataValue value,
                                   byte[] buffer,
                                   int offset,
                                   boolean checkSQLDAFlag) throws DrdaException, SQLException {
        boolean decfloat = false;
        // Only parameters not described by the server, or any parameter of a local request, are
        // checked for NaN; server-described columns keep their type.
        if (!column.fromServer || request.isLocal) {
            boolean nan = false;
            // isCompatibleType 7 and 6 guard the casts to DoubleData and FloatData. The bit tests
            // catch every NaN because doubleToLongBits and floatToIntBits collapse all NaNs to one
            // canonical pattern.
            if (value != null && !value.isNull()) {
                if (value.isCompatibleType(7)) {
                    nan = Double.doubleToLongBits(((DoubleData)value).getDouble()) ==
                           0x7ff8000000000000L;
                } else if (value.isCompatibleType(6)) {
                    nan = Float.floatToIntBits(((FloatData)value).getFloat()) == 0x7fc00000;
                }
            }
            // NaN values are described as DECFLOAT instead
            if (checkSQLDAFlag && nan && session.supportsDecfloat) {
                // The switch replaces column.dataType on the descriptor itself and sets a 16-byte
                // length. The new type then writes the three descriptor bytes, so this method
                // writes none of its own.
                column.dataType = request.connectionState.getDataType(187);
                column.dataType.setMetadata(column, 16, 0, 0, 0L);
                column.dataType.writeDescriptor
                        (request, column, value, buffer, offset, checkSQLDAFlag);
                decfloat = true;
            }
        }
        if (!decfloat) {
            // Plain case: the type code plus one for a nullable column with null indicators, then
            // length 8 written as 0x00 0x08.
            buffer[offset] = (byte)(column.dataType.typeCode + ((!noNullIndicator && column.nullable) ? 1 : 0));
            buffer[offset + 1] = (byte)0;
            buffer[offset + 2] = (byte)column.length;
        }
        // True tells the caller that the column now carries a different data type.
        return decfloat;
    }

    @Override
    public final boolean readBoolean(DrdaBuffer reader,
                               ColumnDescriptor column) throws SQLException, DrdaException {
        // NaN compares unequal to zero, so it reads as true, while -0.0 equals zero and reads as
        // false.
        return (readDouble(reader, column) != 0);
    }

    @Override
    public final void writeBoolean(DrdaRequest request,
                             DrdaWriter writer,
                             ColumnDescriptor column,
                             boolean value) throws DrdaException, SQLException {
        writeDouble(request, writer, column, (value ? 1.0 : 0.0));
    }

    @Override
    public final byte readByte(DrdaBuffer reader,
                         ColumnDescriptor column) throws SQLException, DrdaException {
        // Java narrows a double to byte by way of int, so 300.7 becomes 300 and then 44.
        return (byte)readDouble(reader, column);
    }

    @Override
    public final void writeByte(DrdaRequest request,
                          DrdaWriter writer,
                          ColumnDescriptor column,
                          byte value) throws DrdaException, SQLException {
        writeDouble(request, writer, column, (double)value);
    }

    @Override
    public final short readShort(DrdaBuffer reader,
                           ColumnDescriptor column) throws SQLException, DrdaException {
        return (short)readDouble(reader, column);
    }

    @Override
    public final void writeShort(DrdaRequest request,
                           DrdaWriter writer,
                           ColumnDescriptor column,
                           short value) throws DrdaException, SQLException {
        writeDouble(request, writer, column, (double)value);
    }

    @Override
    public final int readInt(DrdaBuffer reader,
                       ColumnDescriptor column) throws SQLException, DrdaException {
        // The cast truncates toward zero and saturates: 3.9e10 becomes Integer.MAX_VALUE, and NaN
        // becomes 0.
        return (int)readDouble(reader, column);
    }

    @Override
    public final void writeInt(DrdaRequest request,
                         DrdaWriter writer,
                         ColumnDescriptor column,
                         int value) throws DrdaException, SQLException {
        writeDouble(request, writer, column, (double)value);
    }

    @Override
    public final long readLong(DrdaBuffer reader,
                         ColumnDescriptor column) throws SQLException, DrdaException {
        return (long)readDouble(reader, column);
    }

    @Override
    public final void writeLong(DrdaRequest request,
                          DrdaWriter writer,
                          ColumnDescriptor column,
                          long value) throws DrdaException, SQLException {
        writeDouble(request, writer, column, (double)value);
    }

    @Override
    public final float readFloat(DrdaBuffer reader,
                           ColumnDescriptor column) throws SQLException, DrdaException {
        return (float)readDouble(reader, column);
    }

    @Override
    public final void writeFloat(DrdaRequest request,
                           DrdaWriter writer,
                           ColumnDescriptor column,
                           float value) throws SQLException, DrdaException {
        writeDouble(request, writer, column, (double)value);
    }

    @Override
    public final double readDouble(DrdaBuffer reader,
                             ColumnDescriptor column) throws DrdaException, SQLException {
        // With long-bits support, the eight raw bytes are turned into a long by
        // DrdaConstants.toLong and reinterpreted bit for bit with longBitsToDouble. Otherwise the
        // reader decodes the double itself.
        if (session.isLongBitsCapable()) {
            return Double.longBitsToDouble(DrdaConstants.toLong(reader.readDoubleBits()));
        } else {
            return reader.readDouble();
        }
    }

    @Override
    public final void writeDouble(DrdaRequest request,
                            DrdaWriter writer,
                            ColumnDescriptor column,
                            double value) throws DrdaException, SQLException {
        writer.writeDouble(value);
    }

    @Override
    public final BigDecimal readBigDecimal(DrdaBuffer reader,
                                     ColumnDescriptor column) throws SQLException, DrdaException {
        // new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
        // 0.1000000000000000055511151231257827021181583404541015625. A NaN or an infinity makes
        // the constructor throw NumberFormatException.
        return new BigDecimal(readDouble(reader, column));
    }

    @Override
    public final void writeBigDecimal(DrdaRequest request,
                                DrdaWriter writer,
                                ColumnDescriptor column,
                                BigDecimal value) throws SQLException, DrdaException {
        // Values above DecimalData.MAX_DOUBLE or below DecimalData.MIN_DOUBLE are rejected with
        // session exception 6104 before any bytes are written. Within range, doubleValue rounds to
        // the nearest double, so digits beyond about 17 are lost.
        if ((value.compareTo(DecimalData.MAX_DOUBLE) > 0) || (value.compareTo(DecimalData.MIN_DOUBLE) < 0)) {
            throw session.exceptions.getException(6104);
        }
        writeDouble(request, writer, column, value.doubleValue());
    }

    @Override
    public final String readString(DrdaBuffer reader,
                                   ColumnDescriptor column) throws SQLException, DrdaException {
        // Double.toString uses scientific form outside the range 10^-3 to 10^7, so 1e10 is
        // returned as 1.0E10.
        return Double.toString(readDouble(reader, column));
    }

    @Override
    public final void writeString(DrdaRequest request,
                            DrdaWriter writer,
                            ColumnDescriptor column,
                            String value) throws SQLException, DrdaException {
        try {
            // parseDouble also accepts NaN, Infinity, exponents and surrounding whitespace; any
            // other text is reported through the column data type's
            // createByteUnsupportedException.
            writeDouble(request, writer, column, Double.parseDouble(value));
        } catch (NumberFormatException e) {
            throw column.dataType.createByteUnsupportedException();
        }
    }
}
