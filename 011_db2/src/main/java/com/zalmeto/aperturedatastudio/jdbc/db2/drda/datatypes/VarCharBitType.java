/*
 * Describes a VARCHAR FOR BIT DATA column whose behaviour turns on whether the session supplies
 * charSetFor65535Converter. Without it the type is binary: numbers and booleans are written as
 * fixed-width raw bytes through writeBytes, and writeString raises an unsupported error. With it,
 * values are read and written as text through that converter, and primitive values are sent as
 * their string forms. Every value on the wire is a two-byte length prefix followed by its bytes,
 * capped at maxLength, and writeDescriptor falls back to type 201 when a value does not fit.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.DoubleFormatter;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.BinaryData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.CharacterData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.WriteExecuteCommand;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.math.BigDecimal;
import java.sql.SQLException;

public class VarCharBitType extends VarLengthType {
    private static String footprint = "$Revision$";
    /**
     * Scratch space for DoubleFormatter, grown to 32 chars when first needed.
     */
    private char[] charBuffer;
    /**
     * Eight bytes, enough for the widest raw number (long or double) written by the primitive
     * writers; readBoolean may replace it with a larger array.
     */
    private byte[] buffer;

    public VarCharBitType(DrdaConnection conn) {
        super(conn, (short) 40, 448, "VARCHAR FOR BIT DATA", -3);

        this.charBuffer = DrdaConstants.defaultChars;
        this.fixedLength = false;
        if (this.session.isLongRowSupported()) {
            this.descriptorLength = 32704;
        } else if (this.session.isMediumRowSupported()) {
            this.descriptorLength = 32700;
        } else {
            this.descriptorLength = 32672;
        }

        this.maxLength = 32767;
        this.defaultInputCodec = this.session.charSetFor65535Converter;
        // inputCodec and outputCodec both hold session.charSetFor65535Converter, so the null tests in
        // binary, newAccessor and the write methods always agree.
        this.inputCodec = this.session.charSetFor65535Converter;
        this.defaultOutputCodec = this.session.charSetFor65535Converter;
        this.outputCodec = this.session.charSetFor65535Converter;
        // With a converter the type is treated as text and its typeId becomes 1; without one it
        // stays binary and keeps the id passed to the constructor.
        this.binary = this.inputCodec == null;
        if (!this.binary) {
            this.typeId = 1;
        }

        this.buffer = new byte[8];
    }

    @Override
    public final void setMetadata(ColumnDescriptor desc, int ndb2Length, int byteLength, int decodedLength, long streamLength) {
        desc.length = ndb2Length;
        desc.precision = ndb2Length;
        desc.flags = 0;
        desc.scale = 0;
        // Length and display size are twice the byte count, so 2 bytes give 4, and that value
        // later decides whether writeBoolean sends "t" or "true".
        desc.length = ndb2Length << 1;
        // shown as two hex digits a byte
        desc.displaySize = ndb2Length << 1;
    }

    @Override
    public DataValue createValue(ColumnDescriptor desc) {
        // The value holder matches the mode: BinaryData with no converter, CharacterData
        // otherwise, both sized from desc.length.
        return this.inputCodec == null ? new BinaryData(this.session.implConn.connection, desc.length) :
                new CharacterData(this.session.implConn.connection, desc.length);
    }

    @Override
    public final boolean readBoolean(DrdaBuffer buf, ColumnDescriptor desc) throws SQLException, DrdaException {
        boolean b = false;
        short length = buf.readShort();
        byte[] bytes;
        int offset;
        int i;
        // Read in place when the whole value is already buffered
        if (buf.getAvailable() >= length) {
            bytes = buf.getBuffer();
            offset = buf.getOffset();
            buf.consume(length);
        } else {
            if (this.buffer.length < length) {
                this.buffer = new byte[length];
            }

            bytes = this.buffer;
            offset = 0;
            buf.readBytes(bytes, 0, length);
        }

        for (i = 0; i < length && !b; ++i) {
            if (bytes[offset + i] != 0) {
                b = true;
            }
        }

        return b;
    }

    @Override
    public final int readBytes(DrdaBuffer buf, ColumnDescriptor desc, byte[] toBuf, int ioffset, int inputCodepage) throws DrdaException, SQLException {
        short length = buf.readShort();
        buf.readBytes(toBuf, ioffset, length);
        return length;
    }

    @Override
    public final void writeBytes(DrdaRequest request, DrdaWriter writer, ColumnDescriptor desc, byte[] fromBuf, int offset, int outputCodepage) throws DrdaException, SQLException {
        // The last argument is the byte count; over 32767 raises a truncation error before
        // anything is written.
        int length = outputCodepage;
        if (length > this.maxLength) {
            throw createTruncationException();
        } else {
            writer.writeShort(length);
            writer.writeRawBytes(fromBuf, offset, length);
        }
    }

    @Override
    public final int readChars(DrdaBuffer buf, ColumnDescriptor desc, char[] toBuf, int ioffset, int inputCodepage) throws DrdaException, SQLException {
        // The two-byte length is read first and passed as the byte count to decode with the
        // descriptor's converter.
        return buf.readChars(toBuf, ioffset, buf.readShort(), desc.converter);
    }

    @Override
    public final void writeChars(DrdaRequest request, DrdaWriter writer, ColumnDescriptor desc, char[] fromBuf, int offset, int count) throws DrdaException, SQLException {
        // Write a placeholder length, encode, then patch in the real length
        int startPosition = writer.position;
        int length = 0;
        writer.writeShort(length);
        length += writer.encodeChars(fromBuf, offset, count, this.outputCodec);
        if (length > this.maxLength) {
            throw createTruncationException();
        } else {
            writer.position = startPosition;
            writer.endLengthPrefixed(length);
            writer.position += length;
        }
    }

    @Override
    public final String readString(DrdaBuffer buf, ColumnDescriptor desc) throws SQLException, DrdaException {
        // With no converter on the descriptor, reading as a String is refused with the unsupported
        // error.
        if (desc.converter == null) {
            throw createByteUnsupportedException();
        } else {
            return buf.readStringWithConverter(buf.readShort(), desc.converter);
        }
    }

    @Override
    public final void writeString(DrdaRequest request, DrdaWriter writer, ColumnDescriptor desc, String x) throws SQLException, DrdaException {
        // The same placeholder-then-patch sequence as writeChars, allowed only when an output
        // converter exists.
        if (this.outputCodec == null) {
            throw createByteUnsupportedException();
        } else {
            int startPosition = writer.position;
            int length = 0;
            writer.writeShort(length);
            length += writer.encodeString(x, this.outputCodec);
            if (length > this.maxLength) {
                throw createTruncationException();
            } else {
                writer.position = startPosition;
                writer.endLengthPrefixed(length);
                writer.position += length;
            }
        }
    }

    @Override
    public final void writeBoolean(DrdaRequest request, DrdaWriter writer, ColumnDescriptor desc, boolean x) throws SQLException, DrdaException {
        int length;
        if (this.outputCodec == null) {
            // Binary mode puts the raw bytes in the shared 8-byte buffer and sends them through
            // writeBytes, which adds the length prefix.
            length = 0;
            length += this.writeBooleanBytes(x, this.buffer, 0, 1);
            this.writeBytes(request, writer, desc, this.buffer, 0, length);
        } else if (desc.length < 5) {
            this.writeString(request, writer, desc, x ? "t" : "f");
        } else {
            this.writeString(request, writer, desc, Boolean.toString(x));
        }

    }

    @Override
    public final void writeByte(DrdaRequest request, DrdaWriter writer, ColumnDescriptor desc, byte x) throws SQLException, DrdaException {
        if (this.outputCodec == null) {
            int length = 0;
            // One raw byte in binary mode, Byte.toString text otherwise; the short, int, long,
            // float and double writers follow the same split with 2, 4, 8, 4 and 8 raw bytes.
            length += this.writeByte(x, this.buffer, 0, 1);
            this.writeBytes(request, writer, desc, this.buffer, 0, length);
        } else {
            this.writeString(request, writer, desc, Byte.toString(x));
        }

    }

    @Override
    public final void writeShort(DrdaRequest request, DrdaWriter writer, ColumnDescriptor desc, short x) throws SQLException, DrdaException {
        if (this.outputCodec == null) {
            int length = 0;
            length += this.writeShort(x, this.buffer, 0, 2);
            this.writeBytes(request, writer, desc, this.buffer, 0, length);
        } else {
            this.writeString(request, writer, desc, Short.toString(x));
        }

    }

    @Override
    public final void writeInt(DrdaRequest request, DrdaWriter writer, ColumnDescriptor desc, int x) throws SQLException, DrdaException {
        if (this.outputCodec == null) {
            int length = 0;
            length += this.writeInt(x, this.buffer, 0, 4);
            this.writeBytes(request, writer, desc, this.buffer, 0, length);
        } else {
            this.writeString(request, writer, desc, Integer.toString(x));
        }

    }

    @Override
    public final void writeLong(DrdaRequest request, DrdaWriter writer, ColumnDescriptor desc, long x) throws SQLException, DrdaException {
        if (this.outputCodec == null) {
            int length = 0;
            length += this.writeLong(x, this.buffer, 0, 8);
            this.writeBytes(request, writer, desc, this.buffer, 0, length);
        } else {
            this.writeString(request, writer, desc, Long.toString(x));
        }

    }

    @Override
    public final void writeFloat(DrdaRequest request, DrdaWriter writer, ColumnDescriptor desc, float x) throws SQLException, DrdaException {
        if (this.outputCodec == null) {
            int length = 0;
            length += this.writeFloat(x, this.buffer, 0, 4);
            this.writeBytes(request, writer, desc, this.buffer, 0, length);
        } else {
            this.writeString(request, writer, desc, Float.toString(x));
        }

    }

    @Override
    public final void writeDouble(DrdaRequest request, DrdaWriter writer, ColumnDescriptor desc, double x) throws SQLException, DrdaException {
        if (this.outputCodec == null) {
            int length = 0;
            length += this.writeDouble(x, this.buffer, 0, 8);
            this.writeBytes(request, writer, desc, this.buffer, 0, length);
        } else {
            // When the connection does not support Double.toString output, DoubleFormatter renders
            // the value into charBuffer, which is first grown to 32 chars.
            if (this.session.implConn.connection.supportsDoubleString()) {
                this.writeString(request, writer, desc, Double.toString(x));
            } else {
                if (this.charBuffer.length < 32) {
                    this.charBuffer = new char[32];
                }

                this.writeString(request, writer, desc, DoubleFormatter.format(x, this.charBuffer));
            }
        }

    }

    @Override
    public final void writeBigDecimal(DrdaRequest request, DrdaWriter writer, ColumnDescriptor desc, BigDecimal x) throws SQLException, DrdaException {
        // Always goes through writeString, so in binary mode this raises the unsupported error
        // instead of writing bytes.
        this.writeString(request, writer, desc, x.toString());
    }

    @Override
    public boolean writeDescriptor(DrdaRequest request, ColumnDescriptor desc, DataValue src, byte[] toBuf, int offset, boolean sendValues) throws DrdaException, SQLException {
        if (sendValues && src != null && !src.isNull()) {
            boolean useLOB = false;
            int length = src.getStreamLength();
            // Stream length -1 means unknown. A resettable stream becomes a LOB when the session
            // asks for it and the request is not a WriteExecuteCommand; otherwise convertTo with
            // the output converter supplies the length.
            if (length == -1) {
                if (this.session.sendStreamAsBlob && src.canReset() && !(request instanceof WriteExecuteCommand)) {
                    useLOB = true;
                } else {
                    length = src.convertTo(this.outputCodec);
                }
            }

            // Values too long for this type are sent as a LOB (type 201) instead
            if (useLOB || length > this.maxLength) {
                request.hasLobColumns = true;
                desc.dataType = request.connectionState.getDataType(201);
                desc.dataType.setMetadata(desc, desc.dataType.descriptorLength, 0, 0, length);
                desc.dataType.writeDescriptor(request, desc, src, toBuf, offset, sendValues);
                return true;
            }
        }

        // Three-byte descriptor: the type code, plus one for a nullable column when null
        // indicators are in use, then the descriptor length big-endian, so 32672 (0x7FA0) is sent
        // as 127 and 160.
        toBuf[offset] = (byte) (desc.dataType.typeCode + (!this.noNullIndicator && desc.nullable ? 1 : 0));
        toBuf[offset + 1] = (byte) (desc.dataType.descriptorLength >> 8 & 255);
        toBuf[offset + 2] = (byte) (desc.dataType.descriptorLength & 255);
        return false;
    }
}
