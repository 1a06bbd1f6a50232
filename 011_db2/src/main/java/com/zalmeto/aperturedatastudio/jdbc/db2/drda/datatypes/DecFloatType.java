/*
 * Reads and writes DECFLOAT column values in DRDA requests and replies. Booleans, the integer
 * types, float, double and strings are converted through BigDecimal. Reads decode column.length
 * bytes with DrdaConstants.toBigDecimal. They decode straight from the reader's buffer when the
 * whole value is present, and otherwise go through a reusable scratch array. Writes encode a
 * BigDecimal at the writer's position with the session's datatypeIndexer, except that float and
 * double infinities and NaN are copied from fixed 16-byte arrays. setMetadata maps the byte length
 * to precision and display size, and writeDescriptor forces the 16-byte form before describing a
 * parameter.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DecimalData;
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
 * DRDA fixed length type handler for DECFLOAT values.
 */
public class DecFloatType extends FixedLengthType {

    /** Version footprint */
    private static String footprint = "$Revision$";

    /** Default buffer for read */
    private byte[] scratchBuffer = DrdaConstants.defaultBuffer;

    /**
     * Sixteen bytes, the full width set in maxLength; writeFloat and writeDouble copy this array
     * unchanged when the value is positive infinity.
     */
    static final byte[] decFloatPosInfinity = new byte[] {
        (byte)0x78, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    };

    /**
     * Sixteen bytes that writeFloat and writeDouble copy unchanged when the value is negative
     * infinity.
     */
    static final byte[] decFloatNegInfinity = new byte[] {
        (byte)0xf8, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    };

    /**
     * Sixteen bytes that writeFloat and writeDouble copy unchanged for any NaN value.
     */
    static final byte[] decFloatNaN = new byte[] {
        (byte)0x7c, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    };

    /**
     * Construct a DecFloat object with type and label
     */
    public DecFloatType(DrdaConnection session) {
        super(session, (short) 186, 996,
            "DECFLOAT", 3);
        // Both lengths are 16, the width that writeDescriptor forces on parameters and that
        // writeBigDecimal reserves before encoding.
        maxLength = 16;
        defaultLength = maxLength;
    }

    // The length is either 16 (DECFLOAT(34)) or anything else (DECFLOAT(16))
    @Override
    public final void setMetadata(ColumnDescriptor column,
                                  int length,
                                  int db2Type,
                                  int ccsid,
                                  long codePage) {
        // Only the length decides the result; db2Type, ccsid and codePage are ignored. Example:
        // length 16 gives precision 34 and display size 43, while length 8 or any other value
        // gives precision 16 and display size 23.
        if (length == 16) {
            column.precision = 34;
            column.displaySize = 43;
        } else {
            column.precision = 16;
            column.displaySize = 23;
        }
        column.length = length;
        column.digits = 0;
        column.scale = 0;
    }

    @Override
    public DataValue createValue(ColumnDescriptor pmd) {
        // Fetched values are held as DecimalData bound to the session's JDBC connection; the
        // descriptor argument is not used.
        return new DecimalData(session.implConn.connection);
    }

    @Override
    public final int readBytes(DrdaBuffer reader,
                               ColumnDescriptor column,
                               byte[] bytes,
                               int requiredByteLength,
                               int maxByteLength) throws DrdaException, SQLException {
        // Raw bytes pass through to the reader untouched; no DECFLOAT decoding happens on this
        // path.
        return reader.readBytes(bytes, requiredByteLength, maxByteLength);
    }

    @Override
    public final void writeBytes(DrdaRequest request,
                           DrdaWriter writer,
                           ColumnDescriptor column,
                           byte[] bytes,
                           int length,
                           int maxByteLength) throws DrdaException, SQLException {
        writer.writeBytes(bytes, length, maxByteLength);
    }

    @Override
    public final boolean readBoolean(DrdaBuffer reader,
                               ColumnDescriptor column) throws SQLException, DrdaException {
        // longValue truncates toward zero before the test, so a stored 0.5 reads as false and -1.2
        // reads as true.
        return (readBigDecimal(reader, column).longValue() != 0);
    }

    @Override
    public final void writeBoolean(DrdaRequest request,
                             DrdaWriter writer,
                             ColumnDescriptor column,
                             boolean value) throws DrdaException, SQLException {
        // True and false become 1 and 0 and go through the same encoder as any other number.
        writeBigDecimal(request, writer, column,
                                (value
                                 ? BigDecimal.ONE
                                 : BigDecimal.ZERO));
    }

    @Override
    public final byte readByte(DrdaBuffer reader,
                         ColumnDescriptor column) throws SQLException, DrdaException {
        // byteValue narrows without a range check: a stored 300 comes back as 44.
        return readBigDecimal(reader, column).byteValue();
    }

    @Override
    public final void writeByte(DrdaRequest request,
                          DrdaWriter writer,
                          ColumnDescriptor column,
                          byte value) throws DrdaException, SQLException {
        writeBigDecimal(request, writer, column,
                                new BigDecimal(value));
    }

    @Override
    public final short readShort(DrdaBuffer reader,
                           ColumnDescriptor column) throws SQLException, DrdaException {
        return readBigDecimal(reader, column).shortValue();
    }

    @Override
    public final void writeShort(DrdaRequest request,
                           DrdaWriter writer,
                           ColumnDescriptor column,
                           short value) throws DrdaException, SQLException {
        writeBigDecimal(request, writer, column,
                                new BigDecimal(value));
    }

    @Override
    public final int readInt(DrdaBuffer reader,
                       ColumnDescriptor column) throws SQLException, DrdaException {
        return readBigDecimal(reader, column).intValue();
    }

    @Override
    public final void writeInt(DrdaRequest request,
                         DrdaWriter writer,
                         ColumnDescriptor column,
                         int value) throws DrdaException, SQLException {
        writeBigDecimal(request, writer, column,
                                new BigDecimal(value));
    }

    @Override
    public final long readLong(DrdaBuffer reader,
                         ColumnDescriptor column) throws SQLException, DrdaException {
        return readBigDecimal(reader, column).longValue();
    }

    @Override
    public final void writeLong(DrdaRequest request,
                          DrdaWriter writer,
                          ColumnDescriptor column,
                          long value) throws DrdaException, SQLException {
        writeBigDecimal(request, writer, column,
                                new BigDecimal(value));
    }

    @Override
    public final float readFloat(DrdaBuffer reader,
                           ColumnDescriptor column) throws SQLException, DrdaException {
        return readBigDecimal(reader, column).floatValue();
    }

    @Override
    public final void writeFloat(DrdaRequest request,
                           DrdaWriter writer,
                           ColumnDescriptor column,
                           float value) throws SQLException, DrdaException {
        // Infinities are matched exactly. floatToIntBits maps every NaN bit pattern to 0x7fc00000,
        // so any NaN takes the third branch. None of these three can reach BigDecimal, which has
        // no infinity or NaN.
        if (value == Float.POSITIVE_INFINITY) {
            writeBytes(request, writer, column, decFloatPosInfinity, 0,
                    decFloatPosInfinity.length);
        } else if (value == Float.NEGATIVE_INFINITY) {
            writeBytes(request, writer, column, decFloatNegInfinity, 0,
                    decFloatNegInfinity.length);
        } else if (Float.floatToIntBits(value) == 0x7fc00000) {
            writeBytes(request, writer, column, decFloatNaN, 0, decFloatNaN.length);
        } else {
            // Float.toString gives the shortest decimal that round-trips, so 0.1f is sent as 0.1
            // rather than its binary expansion 0.100000001490116119384765625.
            writeBigDecimal(request, writer, column,
                                    new BigDecimal(Float.toString(value)));
        }
    }

    @Override
    public final double readDouble(DrdaBuffer reader,
                             ColumnDescriptor column) throws DrdaException, SQLException {
        return readBigDecimal(reader, column).doubleValue();
    }

    @Override
    public final void writeDouble(DrdaRequest request,
                            DrdaWriter writer,
                            ColumnDescriptor column,
                            double value) throws DrdaException, SQLException {
        // Same split as writeFloat; doubleToLongBits collapses every NaN to 0x7ff8000000000000L,
        // so the bit test catches them all.
        if (value == Double.POSITIVE_INFINITY) {
            writeBytes(request, writer, column, decFloatPosInfinity, 0,
                    decFloatPosInfinity.length);
        } else if (value == Double.NEGATIVE_INFINITY) {
            writeBytes(request, writer, column, decFloatNegInfinity, 0,
                    decFloatNegInfinity.length);
        } else if (Double.doubleToLongBits(value) == 0x7ff8000000000000L) {
            writeBytes(request, writer, column, decFloatNaN, 0, decFloatNaN.length);
        } else {
            // Going through Double.toString keeps 0.1 as 0.1, whereas new BigDecimal(0.1) would
            // carry 55 significant digits.
            writeBigDecimal(request, writer, column,
                                    new BigDecimal(Double.toString(value)));
        }
    }

    @Override
    public final BigDecimal readBigDecimal(DrdaBuffer reader,
                                     ColumnDescriptor column) throws SQLException, DrdaException {
        // Decode in place when the whole value is buffered
        int length = column.length;
        // Fast path: when all column.length bytes are already buffered, they are decoded where
        // they lie and then consumed, avoiding a copy. The offset must be taken before consume
        // moves it.
        if (reader.getAvailable() >= length) {
            BigDecimal value = DrdaConstants.toBigDecimal(reader.getBuffer(),
                                                           reader.getOffset(),
                                                           length);
            reader.consume(length);
            return value;
        } else {
            // Slow path for a value that is not fully buffered. scratchBuffer starts as
            // DrdaConstants.defaultBuffer and is swapped for a larger array only when it is too
            // short. The larger array is then kept for later reads on this handler instance.
            if (scratchBuffer.length < length) {
                scratchBuffer = new byte[length];
            }
            reader.readBytes(scratchBuffer, 0, length);
            return DrdaConstants.toBigDecimal(scratchBuffer, 0, length);
        }
    }

    @Override
    public final void writeBigDecimal(DrdaRequest request,
                                DrdaWriter writer,
                                ColumnDescriptor column,
                                BigDecimal value) throws SQLException, DrdaException {
        // The 16-byte maximum is reserved before encoding. encode returns the number of bytes it
        // wrote, and position and dataLength both advance by that count so the request's data
        // length stays in step with the buffer.
        writer.ensureCapacity(16);
        int offset = session.datatypeIndexer.encode(value, writer.buffer, writer.position);
        writer.position += offset;
        writer.dataLength += offset;
    }

    @Override
    public final String readString(DrdaBuffer reader,
                                   ColumnDescriptor column) throws SQLException, DrdaException {
        int length = column.length;
        // Same fast and slow paths as readBigDecimal. The text is BigDecimal.toString of the
        // decoded value, so large or small exponents may appear in scientific form such as 1E+10.
        if (reader.getAvailable() >= length) {
            String value = DrdaConstants.toBigDecimal(reader.getBuffer(),
                                                       reader.getOffset(),
                                                       length).toString();
            reader.consume(length);
            return value;
        } else {
            if (scratchBuffer.length < length) {
                scratchBuffer = new byte[length];
            }
            reader.readBytes(scratchBuffer, 0, length);
            return DrdaConstants.toBigDecimal(scratchBuffer, 0, length).toString();
        }
    }

    @Override
    public final void writeString(DrdaRequest request,
                            DrdaWriter writer,
                            ColumnDescriptor column,
                            String value) throws SQLException, DrdaException {
        int length = column.length;
        // Unlike writeBigDecimal, this reserves column.length bytes and advances position and
        // dataLength by column.length, not by the count encode returns. The column's length must
        // therefore already match the encoded width.
        writer.ensureCapacity(length);
        try {
            session.datatypeIndexer.encode(new BigDecimal(value), writer.buffer, writer.position);
            writer.position += length;
            writer.dataLength += length;

        } catch (NumberFormatException e) {
            // Text that BigDecimal cannot parse, such as abc or NaN, is reported through the
            // column data type's createByteUnsupportedException.
            throw column.dataType.createByteUnsupportedException();
        }
    }

    @Override
    public final boolean writeDescriptor(DrdaRequest request,
                                   ColumnDescriptor column,
                                   DataValue value,
                                   byte[] buffer,
                                   int offset,
                                   boolean checkSQLDAFlag) throws DrdaException, SQLException {
        // Parameters are always described as 16 bytes. A column of any other length is first
        // rewritten to precision 34 and display size 43, and that change stays on the descriptor
        // for later use.
        if (column.length != 16) {
            setMetadata(column, 16, 0, 0, 0L);
        }
        // Three bytes are written. The first is the type code, plus one when the column is
        // nullable and null indicators are in use. Then comes the length as a big-endian 16-bit
        // value, so 16 gives 0x00 0x10. The false result means the column's data type was not
        // replaced.
        buffer[offset] = (byte)(column.dataType.typeCode + ((!noNullIndicator && column.nullable) ? 1 : 0));
        buffer[offset + 1] = (byte)((column.length >> 8) & 0xff);
        buffer[offset + 2] = (byte)(column.length & 0xff);
        return false;
    }
}
