/*
 * Handles fixed-width GRAPHIC fields, where column.length counts characters and the field always
 * takes column.length * 2 bytes. Writes reject values wider than the column with a truncation
 * exception and fill the rest of the field from a padding buffer that allocatePadding builds on
 * first use. Boolean, numeric and date values are turned into text and written through
 * writeString. writeDescriptor either describes the column as this type or switches
 * column.dataType to type 57 or 205, which then writes the descriptor.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.DateValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.DoubleFormatter;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.CharacterData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.WriteExecuteCommand;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Arrays;

public class GraphicType extends FixedLengthType {
    private static String footprint = "$Revision$";
    /**
     * Character buffer for DoubleFormatter; it grows to 32 characters on first use and is kept for
     * later writeDouble calls.
     */
    private char[] doubleBuffer = DrdaConstants.EMPTY_CHARS;

    public GraphicType(DrdaConnection connection) {
        // The JDBC type is 1 (java.sql.Types.CHAR) when the session treats graphic data as
        // character, otherwise -15 (java.sql.Types.NCHAR).
        super(connection, (short)54, 468, "GRAPHIC", connection.graphicAsChar ? 1 : -15);
        this.characterType = true;
        this.caseSensitive = true;
        this.signed = false;
        // maxLength counts characters and is 16382 or 127 depending on the session;
        // descriptorLength copies it.
        if (this.session.supportsLongGraphic()) {
            this.maxLength = 16382;
        } else {
            this.maxLength = 127;
        }

        this.descriptorLength = this.maxLength;
        // The graphic converters set last are the ones that every read and write in this class
        // uses; the base codecs hold the server and SBCS converters.
        this.baseInputCodec = this.session.serverCodePageConverter;
        this.baseOutputCodec = this.session.sbcsConverter;
        this.inputCodec = this.session.graphicCodePageConverter;
        this.outputCodec = this.session.graphicConverter;
    }

    @Override
    protected void allocatePadding() {
        // Padding is maxLength spaces encoded by the output codec, so it comes out in the column's
        // encoding. Any failure falls back to the loop below.
        try {
            CharConverter converter = this.outputCodec;
            char[] spaces = new char[this.maxLength];
            Arrays.fill(spaces, ' ');
            this.paddingBuffer = converter.encode(spaces, 0, this.maxLength);
        } catch (Exception e) {
            // Fall back to big-endian two-byte spaces
            this.paddingBuffer = new byte[this.maxLength << 1];

            // Even indexes get 0 and odd ones 32, so maxLength 3 gives 0, 32, 0, 32, 0, 32.
            for(int i = 0; i < this.paddingBuffer.length; ++i) {
                if ((i & 1) == 0) {
                    this.paddingBuffer[i] = 0;
                } else {
                    this.paddingBuffer[i] = 32;
                }
            }
        }

    }

    @Override
    public DataValue createValue(ColumnDescriptor column) {
        // The holder is sized by column.length, the field width in characters.
        return new CharacterData(this.session.implConn.connection, column.length);
    }

    @Override
    public final String readString(DrdaBuffer buffer, ColumnDescriptor column) throws DrdaException, SQLException {
        // The field is always column.length * 2 bytes: a 10-character column reads 20 bytes,
        // decoded by the column data type's input codec.
        return buffer.readStringWithConverter(column.length << 1, column.dataType.inputCodec);
    }

    @Override
    public final void writeString(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, String value) throws DrdaException, SQLException {
        // The limit is checked in characters before encoding, so a string longer than the column
        // throws a truncation exception and writes nothing.
        if (value.length() > column.length) {
            throw this.createTruncationException();
        } else {
            int written = writer.writeString(value, this.outputCodec);
            // The rest of the field is padded: a 5-character column whose value encodes to 6 bytes
            // gets 4 bytes of padding. When the encoded form fills the field or more, nothing is
            // added.
            int padding = (column.length << 1) - written;
            if (padding > 0) {
                // The padding buffer is built on first use and then reused by every write.
                if (this.paddingBuffer == null) {
                    this.allocatePadding();
                }
                writer.writeBytes(this.paddingBuffer, 0, padding);
            }

        }
    }

    @Override
    public final int readChars(DrdaBuffer buffer, ColumnDescriptor column, char[] chars, int offset, int count) throws DrdaException, SQLException {
        // count is not used; the whole field of column.length * 2 bytes is decoded into chars at
        // offset.
        return buffer.readChars(chars, offset, column.length << 1, column.dataType.inputCodec);
    }

    @Override
    public final void writeChars(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, char[] chars, int offset, int count) throws DrdaException, SQLException {
        // Follows the same rule as writeString, counting the characters passed in.
        if (count > column.length) {
            throw this.createTruncationException();
        } else {
            int written = writer.writeChars(chars, offset, count, this.outputCodec);
            int padding = (column.length << 1) - written;
            if (padding > 0) {
                if (this.paddingBuffer == null) {
                    this.allocatePadding();
                }

                writer.writeBytes(this.paddingBuffer, 0, padding);
            }

        }
    }

    @Override
    public final int readBytes(DrdaBuffer buffer, ColumnDescriptor column, byte[] bytes, int offset, int count) throws DrdaException, SQLException {
        // count is not used; the full field width is always read.
        return buffer.readBytes(bytes, offset, column.length << 1);
    }

    @Override
    public final void writeBytes(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, byte[] bytes, int offset, int count) throws DrdaException, SQLException {
        // Byte writes are checked in bytes: a 4-character column takes up to 8 bytes, and 6 bytes
        // are followed by 2 bytes of padding.
        if (count > column.length << 1) {
            throw this.createTruncationException();
        } else {
            writer.writeBytes(bytes, offset, count);
            int padding = (column.length << 1) - count;
            if (padding > 0) {
                if (this.paddingBuffer == null) {
                    this.allocatePadding();
                }

                writer.writeBytes(this.paddingBuffer, 0, padding);
            }

        }
    }

    @Override
    public final void writeBytesChunked(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, byte[] bytes, int offset, int count) throws DrdaException, SQLException {
        // Identical to writeBytes.
        if (count > column.length << 1) {
            throw this.createTruncationException();
        } else {
            writer.writeBytes(bytes, offset, count);
            int padding = (column.length << 1) - count;
            if (padding > 0) {
                if (this.paddingBuffer == null) {
                    this.allocatePadding();
                }

                writer.writeBytes(this.paddingBuffer, 0, padding);
            }

        }
    }

    @Override
    public final void writeStream(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, InputStream stream) throws SQLException, DrdaException {
        try {
            // Reserves one byte beyond the column so reading up to 2 * length + 1 bytes can reveal
            // an over-long stream.
            writer.ensureCapacity((column.length << 1) + 1);
            if (stream.markSupported()) {
                stream.mark(2147483647);
            }

            // The stream is read until the field overflows or the stream ends.
            int read = 0;
            int count;
            // Each read asks only for what keeps the total at most column.length * 2 + 1. For a
            // 3-character column that is up to 7 bytes, and reaching 7 means the stream is longer
            // than the 6-byte field.
            while (read <= column.length << 1
                    && (count = stream.read(writer.buffer, writer.position + read, (column.length << 1) + 1 - read)) != -1) {
                read += count;
            }
            if (read > column.length << 1) {
                throw this.createTruncationException();
            }

            // The bytes were read straight into writer.buffer, bypassing the writer's own methods,
            // so position and dataLength are advanced here by hand before padding is written.
            writer.position += read;
            writer.dataLength += read;
            int padding = (column.length << 1) - read;
            if (padding > 0) {
                if (this.paddingBuffer == null) {
                    this.allocatePadding();
                }

                writer.writeBytes(this.paddingBuffer, 0, padding);
            }

            return;
        } catch (IOException e) {
            // I/O failures from the stream are rethrown through the connection's wrapIOException.
            throw this.session.implConn.exceptions.wrapIOException(e);
        }
    }

    @Override
    public final void skipValue(DrdaBuffer buffer, ColumnDescriptor column) throws DrdaException, SQLException {
        // Skipping moves past the full column.length * 2 bytes.
        buffer.skipBytes(column.length << 1);
    }

    @Override
    public final void writeLobLocator(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, DateValue value) throws SQLException, DrdaException {
        // substring(0, 10) throws StringIndexOutOfBoundsException when toString gives fewer than
        // ten characters.
        this.writeString(request, writer, column, value.toString().substring(0, 10));
    }

    @Override
    public final void writeLobLocatorAlt(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, DateValue value) throws SQLException, DrdaException {
        this.writeString(request, writer, column, value.toTimeString());
    }

    @Override
    public final void writeLobHandle(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, DateValue value) throws SQLException, DrdaException {
        this.writeString(request, writer, column, value.toString());
    }

    @Override
    public final void writeBoolean(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, boolean value) throws SQLException, DrdaException {
        // "false" needs five characters, so narrower columns get "t" or "f": a 4-character column
        // sends "t" even for true.
        if (column.length < 5) {
            this.writeString(request, writer, column, value ? "t" : "f");
        } else {
            this.writeString(request, writer, column, Boolean.toString(value));
        }

    }

    @Override
    public final void writeByte(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, byte value) throws SQLException, DrdaException {
        this.writeString(request, writer, column, Byte.toString(value));
    }

    @Override
    public final void writeShort(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, short value) throws SQLException, DrdaException {
        this.writeString(request, writer, column, Short.toString(value));
    }

    @Override
    public final void writeInt(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, int value) throws SQLException, DrdaException {
        this.writeString(request, writer, column, Integer.toString(value));
    }

    @Override
    public final void writeLong(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, long value) throws SQLException, DrdaException {
        this.writeString(request, writer, column, Long.toString(value));
    }

    @Override
    public final void writeFloat(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, float value) throws SQLException, DrdaException {
        this.writeString(request, writer, column, Float.toString(value));
    }

    @Override
    public final void writeDouble(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, double value) throws SQLException, DrdaException {
        // The connection chooses between Double.toString and DoubleFormatter; either result then
        // goes through writeString's length check.
        if (this.session.implConn.connection.useJavaDoubleFormat()) {
            this.writeString(request, writer, column, Double.toString(value));
        } else {
            if (this.doubleBuffer.length < 32) {
                this.doubleBuffer = new char[32];
            }

            this.writeString(request, writer, column, DoubleFormatter.format(value, this.doubleBuffer));
        }

    }

    @Override
    public final void writeBigDecimal(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, BigDecimal value) throws SQLException, DrdaException {
        this.writeString(request, writer, column, value.toString());
    }

    @Override
    public final boolean writeDescriptor(DrdaRequest request, ColumnDescriptor column, DataValue data, byte[] descriptor, int offset, boolean hasValue) throws DrdaException, SQLException {
        // Decides whether this type can describe the value. A resettable stream of unknown length
        // can switch the column to type 205. A value outside 1 to column.length * 2 encoded bytes,
        // a null value, or the session's alwaysSendVarGraphic setting switches it to type 57. For
        // example, a 10-character column with a value encoding to 24 bytes switches to type 57.
        // When hasValue is false, this type always writes the descriptor.
        boolean sendAsVarGraphic = false;
        int length;
        if (!hasValue) {
            sendAsVarGraphic = false;
        } else if (this.session.alwaysSendVarGraphic) {
            sendAsVarGraphic = true;
        } else if (data != null && !data.isNull()) {
            length = data.getStreamLength();
            if (length == -1) {
                // Unknown-length resettable streams may be sent as a LOB
                if (this.session.sendStreamAsBlob && data.canReset() && !(request instanceof WriteExecuteCommand)) {
                    column.dataType = request.connectionState.getDataType(205);
                    // The LOB type gets its own descriptor length, with -1 passed as the stream
                    // length.
                    column.dataType.setMetadata(column, column.dataType.descriptorLength, 0, 0, length);
                    column.dataType.writeDescriptor(request, column, data, descriptor, offset, hasValue);
                    return true;
                }

                // Otherwise the encoded length comes from converting the value to the output
                // codec.
                length = data.convertTo(this.outputCodec);
            }

            if (length < 1 || length > column.length << 1) {
                sendAsVarGraphic = true;
            }
        } else {
            sendAsVarGraphic = true;
        }

        if (sendAsVarGraphic) {
            column.dataType = request.connectionState.getDataType(57);
            column.dataType.writeDescriptor(request, column, data, descriptor, offset, hasValue);
            // true tells the caller column.dataType was replaced and that type wrote the
            // descriptor.
            return true;
        } else {
            // Nullable variants use the next (odd) type code
            descriptor[offset] = (byte)(column.dataType.typeCode + (!this.noNullIndicator && column.nullable ? 1 : 0));
            // Bytes 1 and 2 carry the length in characters, high byte first.
            descriptor[offset + 1] = (byte)(column.length >> 8);
            // A 300-character column gives 0x01 and 0x2C.
            descriptor[offset + 2] = (byte)column.length;
            // false means this type wrote its own descriptor.
            return false;
        }
    }
}
