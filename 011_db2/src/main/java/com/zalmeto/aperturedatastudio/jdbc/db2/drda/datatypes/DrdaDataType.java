/*
 * Serves as the base for DRDA column data types. It holds each type's descriptive flags, lengths
 * and character converters, and gives the codec interface default methods that throw an
 * unsupported-conversion SQLException, so subclasses override only the conversions their type
 * handles. It also packs fixed-size values into byte arrays most significant byte first. Two
 * routines write a LOB parameter through a DrdaWriter. A value goes inline in one length-prefixed
 * group when it is short or the connection uses extended lengths; otherwise it goes as
 * 0xffff-headed segments of at most 32767 bytes. Every exception is built through the connection's
 * exception factory, so the session given to the constructor must be usable whenever a default
 * method or error helper runs.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.DateValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataHolder;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharBufferHolder;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.ConverterState;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Arrays;

public abstract class DrdaDataType implements DataTypeCodec {
    private static String footprint = "$Revision$";
    /**
     * Holds the short type code given to the constructor, widened to int, so a negative short such
     * as -1 stays -1 here.
     */
    public int typeCode;
    public int size;
    public String colName;
    /**
     * Picks typeName once in the constructor through DrdaConstants.typeNameOf and is what
     * getTypeId returns for any column.
     */
    protected int typeId;
    public String typeName;
    public boolean nullable = false;
    public boolean fixedLength = false;
    public boolean variableLength = false;
    public boolean signed = false;
    public boolean binary = false;
    public boolean character = false;
    public boolean numeric = false;
    public boolean lobType = false;
    public boolean enabled = true;
    public boolean isUnicode = false;
    public int defaultLength = 4;
    public boolean isLob = false;
    public boolean isDecimal = false;
    public boolean isFloat;
    protected DrdaConnection session;
    public int minLength;
    public int maxLength;
    public int scaleBase;
    public String label;
    public CharConverter inputCodec;
    public String description;
    public CharConverter outputCodec;
    public boolean initialized;
    /** Length sent in this type's FD:OCA descriptor. */
    public int descriptorLength;
    /** Longest value, in characters, sent as this type. */
    public int maxCharLength;
    /** Set when the type code already tells nullability, so a descriptor adds no null indicator. */
    public boolean noNullIndicator;
    /** Properties the subclasses set for their own kind of value. */
    public boolean padded, caseSensitive, graphic, characterType, isCopyable, isLocatorBased, isUpdatable, isSearchable,
            isLocatable, usesLocator, hasDescriptor, lengthPrefixed, requiresLengthPrefix, doubleByte, bitDataAsBinary;
    /** LOB length code (0x8009 or 0x8004) and the sizes and flags of the kind. */
    public int bytesPerChar = 1;
    /** The schema of the built-in types. */
    public String schemaName = "SYSIBM";
    public int lobSqlType, lengthIndicator, lengthIndicatorSize, maxInlineLength, maxScale,
            defaultPrecision, defaultScale, fetchFlags, defaultFlags;
    /** Converters and code-page names a subclass keeps beside inputCodec and outputCodec. */
    public CharConverter serverInputCodec, serverOutputCodec, inputCodecDefault, outputCodecDefault, asciiInputCodec,
            asciiOutputCodec, baseInputCodec, baseOutputCodec, defaultInputCodec, defaultOutputCodec, inputConverter,
            outputConverter;
    public String inputEncoding, outputEncoding;
    /**
     * Scratch space for writeLobChars, reused across calls; it starts empty and the code here only
     * ever replaces it with a longer array.
     */
    protected char[] charBuffer = DrdaConstants.emptyChars;

    /**
     * Stores the arguments and derives typeName from typeId; initialized starts false, while
     * label, description and both codecs start null for subclasses to fill.
     */
    public DrdaDataType(DrdaConnection session, short typeCode, int size, String colName, int typeId) {
        this.session = session;
        this.typeCode = typeCode;
        this.size = size;
        this.colName = colName;
        this.typeId = typeId;
        typeName = DrdaConstants.typeNameOf(typeId);
        initialized = false;
        label = null;
        inputCodec = null;
        description = null;
        outputCodec = null;
    }

    /**
     * Base version copies length into length, precision and displaySize and sets digits and scale
     * to 0, ignoring the precision, scale and repeats arguments.
     */
    public void setMetadata(ColumnDescriptor ci, int length, int precision, int scale, long repeats) {
        ci.length = length;
        ci.precision = length;
        ci.digits = 0;
        ci.scale = 0;
        ci.displaySize = length;
    }

    /**
     * Base version ignores its arguments and keeps this type.
     */
    public DrdaDataType resolveType(boolean planning, int length, int nullable) {
        return this;
    }

    public abstract DataValue createValue(ColumnDescriptor ci);

    /**
     * Every read and write default below fails with the error built by createUnsupportedException,
     * so a subclass supports a conversion only by overriding that method.
     */
    @Override
    public void readValue(DrdaRequest request, DrdaBuffer buf, ColumnDescriptor ci, DataHolder dh) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public void writeValue(DrdaRequest request, DrdaWriter writer, ColumnDescriptor ci, DataHolder dh) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public void writeValueWithLength(DrdaRequest request, DrdaWriter writer, ColumnDescriptor ci, DataHolder dh, short codePoint, int maxLength) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public void writeStream(DrdaRequest request, DrdaWriter writer, ColumnDescriptor ci, InputStream dh) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public void writeStreamChunked(DrdaRequest request, DrdaWriter writer, ColumnDescriptor ci, InputStream dh) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public void writeBinaryLob(DrdaRequest request, DrdaWriter writer, ColumnDescriptor ci, CharBufferHolder bh) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public void writeClobLob(DrdaRequest request, DrdaWriter writer, ColumnDescriptor ci, BinaryBuffer bg) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public void writeClobLobChunked(DrdaRequest request, DrdaWriter writer, ColumnDescriptor ci, BinaryBuffer bg) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public void writeReader(DrdaRequest request, DrdaWriter writer, ColumnDescriptor ci, Reader dh) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public String readString(DrdaBuffer buf, ColumnDescriptor ci) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public void writeString(DrdaRequest request, DrdaWriter writer, ColumnDescriptor ci, String dh) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public int readChars(DrdaBuffer buf, ColumnDescriptor ci, char dh[], int pos, int len) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public void writeChars(DrdaRequest request, DrdaWriter writer, ColumnDescriptor ci, char[] dh, int pos, int len) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public int readBytes(DrdaBuffer buf, ColumnDescriptor ci, byte[] dh, int pos, int len) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public void writeBytes(DrdaRequest request, DrdaWriter writer, ColumnDescriptor ci, byte[] dh, int pos, int len) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public DateValue readLobHandle(DrdaBuffer buf, ColumnDescriptor ci) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public void writeLobHandle(DrdaRequest request, DrdaWriter writer, ColumnDescriptor ci, DateValue ha) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public DateValue readLobLocator(DrdaBuffer buf, ColumnDescriptor ci) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public void writeLobLocator(DrdaRequest request, DrdaWriter writer, ColumnDescriptor ci, DateValue ha) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public DateValue readLobHandleAlt(DrdaBuffer buf, ColumnDescriptor ci) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public void writeLobLocatorAlt(DrdaRequest request, DrdaWriter writer, ColumnDescriptor ci, DateValue ha) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public BigDecimal readBigDecimal(DrdaBuffer buf, ColumnDescriptor ci) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public void writeBigDecimal(DrdaRequest request, DrdaWriter writer, ColumnDescriptor ci, BigDecimal dh) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public double readDouble(DrdaBuffer buf, ColumnDescriptor ci) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public void writeDouble(DrdaRequest request, DrdaWriter writer, ColumnDescriptor ci, double dh) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public float readFloat(DrdaBuffer buf, ColumnDescriptor ci) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public void writeFloat(DrdaRequest request, DrdaWriter writer, ColumnDescriptor ci, float dh) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public long readLong(DrdaBuffer buf, ColumnDescriptor ci) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public void writeLong(DrdaRequest request, DrdaWriter writer, ColumnDescriptor ci, long dh) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public int readInt(DrdaBuffer buf, ColumnDescriptor ci) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public void writeInt(DrdaRequest request, DrdaWriter writer, ColumnDescriptor ci, int dh) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public short readShort(DrdaBuffer buf, ColumnDescriptor ci) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public void writeShort(DrdaRequest request, DrdaWriter writer, ColumnDescriptor ci, short dh) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    /**
     * readByte alone uses the byte-specific error, code 6024, instead of 6008.
     */
    @Override
    public byte readByte(DrdaBuffer buf, ColumnDescriptor ci) throws SQLException, DrdaException {
        throw createByteUnsupportedException();
    }

    @Override
    public void writeByte(DrdaRequest request, DrdaWriter writer, ColumnDescriptor ci, byte dh) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public boolean readBoolean(DrdaBuffer buf, ColumnDescriptor ci) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public void writeBoolean(DrdaRequest request, DrdaWriter writer, ColumnDescriptor ci, boolean dh) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public int readBytesCount(DrdaBuffer buf, ColumnDescriptor ci, byte[] dh, int pos, int len) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    @Override
    public void writeBytesChunked(DrdaRequest request, DrdaWriter writer, ColumnDescriptor ci, byte[] dh, int pos, int len) throws SQLException, DrdaException {
        throw createUnsupportedException();
    }

    /**
     * Writes 0xff as the null indicator byte to the request's writer.
     */
    public void writeNullIndicator(DrdaRequest request, ColumnDescriptor ci) throws DrdaException {
        request.writer.writeByte(0xff);
    }

    @Override
    public abstract void skipValue(DrdaBuffer buffer, ColumnDescriptor ci) throws DrdaException, SQLException;

    /**
     * Reads the two-byte big-endian length at descriptorOffset into ci.length, for example bytes
     * 0x01 0x2C give 300. It then lets the column's own data type (ci.dataType, not necessarily
     * this instance) set the rest of the metadata from that length, and marks the layout known
     * only after both steps.
     */
    @Override
    public void writeNullIndicator(DrdaRequest request, ColumnDescriptor ci, byte[] body, int descriptorOffset) throws DrdaException, SQLException {
        // The first two bytes of the descriptor hold the length, big-endian.
        ci.length = ((body[descriptorOffset] & 0xff) << 8) | (body[descriptorOffset + 1] & 0xff);
        ci.dataType.setMetadata(ci, ci.length, 0, 0, 0);
        ci.layoutKnown = true;
    }

    @Override
    public abstract boolean writeDescriptor(DrdaRequest request, ColumnDescriptor ci, DataValue dval, byte[] body, int descriptorOffset, boolean repeating) throws DrdaException, SQLException;

    /**
     * Builds the conversion-not-supported error through the connection's exception factory, so it
     * needs a non-null session.
     */
    public SQLException createUnsupportedException() {
        return session.exceptions.getException(6008);
    }

    public SQLException createByteUnsupportedException() {
        return session.exceptions.getException(6024);
    }

    /**
     * Uses -302 both as the error code and as the last argument, with SQLSTATE 22001.
     */
    protected SQLException createTruncationException() {
        return session.exceptions.getException(-302, null, "22001", -302);
    }

    /**
     * Unlike the other error helpers this needs no session, so static code can use it.
     */
    public static SQLException unsupportedConversion(String where, String type) {
        return new SQLException("Internal Error: unsupported conversion between " + where + " and " + type + ".", "HY000");
    }

    /**
     * Consumes one byte from the buffer; any value other than 0 counts as true.
     */
    public static boolean hasNonZeroFlag(DrdaBuffer buf) throws SQLException, DrdaException {
        return buf.readByte() != 0;
    }

    /**
     * Writes 0xff for true and 0 for false and returns the flag unchanged, so a caller can write
     * and test in one expression.
     */
    public static boolean writeBooleanFlag(DrdaWriter writer, boolean flag) throws DrdaException {
        writer.writeByte(flag ? 0xff : 0);
        return flag;
    }

    // Prints the stack trace before handing the exception back.
    public static SQLException internalError(String who) {
        SQLException se = new SQLException("Internal Error: " + who);
        se.printStackTrace();
        return se;
    }

    /**
     * Unlike writeBooleanFlag, this packs true as 1, not 0xff. Each packing helper writes at pos,
     * ignores length, and returns the number of bytes written so the caller can advance pos; the
     * array must already have room.
     */
    protected static int writeBooleanBytes(boolean val, byte[] buf, int pos, int length) {
        buf[pos] = (byte) (val ? 1 : 0);
        return 1;
    }

    protected static int writeByte(byte val, byte[] buf, int pos, int length) {
        buf[pos] = val;
        return 1;
    }

    /**
     * Big-endian: 0x1234 is stored as 0x12 then 0x34.
     */
    protected static int writeShort(short val, byte[] buf, int pos, int length) {
        buf[pos] = (byte) (val >>> 8);
        buf[pos + 1] = (byte) val;
        return 2;
    }

    /**
     * Big-endian: 0x01020304 becomes 01 02 03 04 from pos onward.
     */
    protected static int writeInt(int val, byte[] buf, int pos, int length) {
        buf[pos] = (byte) (val >>> 24);
        buf[pos + 1] = (byte) (val >>> 16);
        buf[pos + 2] = (byte) (val >>> 8);
        buf[pos + 3] = (byte) val;
        return 4;
    }

    protected static int writeLong(long val, byte[] buf, int pos, int length) {
        buf[pos] = (byte) (val >>> 56);
        buf[pos + 1] = (byte) (val >>> 48);
        buf[pos + 2] = (byte) (val >>> 40);
        buf[pos + 3] = (byte) (val >>> 32);
        buf[pos + 4] = (byte) (val >>> 24);
        buf[pos + 5] = (byte) (val >>> 16);
        buf[pos + 6] = (byte) (val >>> 8);
        buf[pos + 7] = (byte) val;
        return 8;
    }

    /**
     * Sends the IEEE 754 bit pattern, so 1.0f becomes 3F 80 00 00; writeDouble does the same
     * through eight bytes.
     */
    protected static int writeFloat(float val, byte[] buf, int pos, int length) {
        return writeInt(Float.floatToIntBits(val), buf, pos, length);
    }

    protected static int writeDouble(double val, byte[] buf, int pos, int length) {
        return writeLong(Double.doubleToLongBits(val), buf, pos, length);
    }

    public int getTypeId(ColumnDescriptor ci) {
        return typeId;
    }

    public String getTypeName(ColumnDescriptor ci) {
        return typeName;
    }

    /**
     * Base versions of the two adjusters return the value unchanged.
     */
    public int adjustPrecision(ColumnDescriptor ci, int precision) {
        return precision;
    }

    public int adjustScale(ColumnDescriptor ci, int scale) {
        return scale;
    }

    /**
     * Writes a character LOB parameter, converting chars to bytes with outputCodec, either inline
     * or as a chunked stream. The parameter length slot is reserved first and filled in at the
     * end.
     */
    void writeLobChars(DrdaWriter writer, DataHolder str, short codepoint, int parameterIndex) throws SQLException, DrdaException {
        // The reserved length field is 3 bytes, or 4 on an extended-length connection.
        int extLength = 3;
        if (session.extendedLength) {
            extLength = 4;
        }
        long valueLength = str.getLongData();
        int position = writer.reserveLength((short) extLength, codepoint, parameterIndex);

        // Short values, or any value on an extended-length connection, are sent inline.
        if ((valueLength > 0 && valueLength <= 32753L) || session.extendedLength) {
            // A zero or negative length reaches this branch only on an extended-length connection,
            // and -1 then means the length is unknown.
            int group = (int) valueLength;

            int groupLength = writer.beginGroup((short) 5228);
            // From protocol version 7 a one-byte null indicator leads the data: 0 for a present
            // value, 0xff for null.
            if (session.protocolVersion >= 7) {
                if (str != null && !str.isNull()) {
                    writer.writeByte(0);
                } else {
                    writer.writeByte(0xff);    // NULL
                }
            }
            // Grows the scratch buffer to fit a known length; for -1 this test is false and the
            // loop below grows it instead.
            if (charBuffer.length < group) {
                charBuffer = new char[group];
            }

            if (group == -1) {
                // An unknown length is found by reading the value to its end, growing charBuffer
                // as it fills.
                group = 0;
                // Tracing an empty buffer: group 0 equals length 0, so the buffer becomes 32767
                // chars before the first read. Each read appends at offset group, and when the
                // buffer fills exactly it grows by 32767 more. The loop stops when readChars
                // returns -1.
                for (int read = 0; read != -1; read = str.readChars(group, charBuffer, group, charBuffer.length - group)) {
                    group += read;
                    if (group == charBuffer.length) {
                        charBuffer = Arrays.copyOf(charBuffer, group + 32767);
                    }
                }
            } else {
                // group becomes the count readChars actually returned, which the conversion below
                // uses.
                group = str.readChars(0, charBuffer, 0, group);
            }
            // The group length written is chars times the codec's widest character, for example
            // 100 chars at 3 bytes each gives 300.
            writer.writeShort(group * outputCodec.getMaxBytesPerChar());
            // Convert and write the bytes.
            int bytesWritten = outputCodec.convert(charBuffer, 0, group, writer.buffer, writer.position);

            // convert wrote straight into writer.buffer, so position and dataLength must be
            // advanced here by the bytes it produced.
            writer.position += bytesWritten;
            writer.dataLength += bytesWritten;
            writer.endGroup(groupLength);
            // Closes the reserved length slot in the form that matches the connection's length
            // mode.
            if (session.extendedLength) {
                writer.writeChunkedLength(position);
            } else {
                writer.endLengthPrefixed(position);
            }
        } else {
            // Mark the parameter length as streamed; the data follows in chunks.
            int currentPos = writer.position;
            // Goes back to the reserved length slot, marks it 0xffff, then returns to the write
            // position.
            writer.position = position;
            writer.writeShortBigEndian(0xffff);
            writer.position = currentPos;

            // A known length uses header 32776 followed by the length plus one, for example 50000
            // gives 50001; otherwise header 32772 carries no length.
            if (valueLength > 0) {
                writer.writeCodePoint(32776);
                writer.writeCodePoint(5228);
                writer.writeInt((int) valueLength + 1);
            } else {
                writer.writeCodePoint(32772);
                writer.writeCodePoint(5228);
            }
            if (session.protocolVersion >= 7) {
                if (str != null && !str.isNull()) {
                    writer.writeByte(0);
                } else {
                    writer.writeByte(0xff);    // NULL
                }
            }

            // Space left in the first segment after the headers.
            int availableSpace = 32757;
            if (valueLength > 0) {  // if we have a length, leave room for it
                availableSpace -= 4;
            }
            // leave room for the null byte
            if (session.protocolVersion >= 7) {
                availableSpace -= 1;
            }

            // Capacity is ensured once before the loop because each read writes straight into
            // writer.buffer.
            writer.ensureCapacity(0x7ffff);

            // The converter state carries partial conversion between reads that split the value,
            // and firstTime is true only on the first call.
            ConverterState cs = outputCodec.newConverterState();
            int length = availableSpace;
            boolean firstTime = true;
            for (; ; ) {
                int bytesRead = str.readFromStream(cs, writer.buffer, writer.position, length, firstTime);
                firstTime = false;

                // Nothing more to read? Break.
                if (bytesRead == -1) break;

                writer.position += bytesRead;
                writer.dataLength += bytesRead;
                length -= bytesRead;
                // Continue in a new segment once this one is full.
                if (length == 0) {
                    // A full segment is sent. A new 0xffff header opens the next one, and its
                    // position is kept so that the final endLengthPrefixed patches the last
                    // segment; 32765 data bytes plus the 2-byte header fill 32767.
                    writer.flushBuffer();

                    position = writer.position;
                    writer.writeCodePoint(0xffff);

                    length = 32765;
                }
            }
            // position now points at the header of the last segment, whether the first or a later
            // one.
            writer.endLengthPrefixed(position);    // the parameter length
        }
    }


    /**
     * Writes a binary LOB parameter with the same inline-or-segmented layout as writeLobChars, but
     * it copies bytes without conversion and may append a status byte.
     */
    void writeLobBytes(DrdaWriter writer, DataHolder obj, short codepoint, int parameterIndex) throws SQLException, DrdaException {
        int extLength = 3;
        if (session.extendedLength) {
            extLength = 4;
        }

        long valueLength = obj.getLongData();
        int position = writer.reserveLength((short) extLength, codepoint, parameterIndex);

        // Short values, or any value on an extended-length connection, are sent inline.
        if ((valueLength > 0 && valueLength <= 32753L) || session.extendedLength){

            int group = (int) valueLength;
            if (group == -1) {
                // For an unknown length, the byte count written and copied comes from
                // obj.convertTo(null).
                group = obj.convertTo(null);
            }

            int groupLength = writer.beginGroup((short) 5228);
            if (session.protocolVersion >= 7) {
                if (obj != null && !obj.isNull()) {
                    writer.writeByte(0);
                } else {
                    writer.writeByte(0xff);    // NULL
                }
            }

            // The group length is the requested count, while position and dataLength advance by
            // the bytes readBytes actually copied.
            writer.writeShort(group);
            int bytesCopied = obj.readBytes(0, writer.buffer, writer.position, group);
            writer.position += bytesCopied;
            writer.dataLength += bytesCopied;

            writer.endGroup(groupLength);
            if (session.extendedLength) {
                writer.writeChunkedLength(position);
            } else {
                writer.endLengthPrefixed(position);
            }
        } else {
            // Mark the parameter length as streamed; the data follows in chunks.
            int currentPos = writer.position;
            writer.position = position;
            // Same 0xffff marker as in writeLobChars, written with writeShort here.
            writer.writeShort(0xffff);
            writer.position = currentPos;
            if (valueLength > 0) {
                writer.writeCodePoint(32776);
                writer.writeCodePoint(5228);
                writer.writeInt((int) valueLength + 1);
            } else {
                writer.writeCodePoint(32772);
                writer.writeCodePoint(5228);
            }
            // Apache Derby's own client (DNC 10.6 on) ends each value with a status byte, 0x7f for
            // all sent, which its server counts in the length and reads last.
            boolean statusByte = session.implConn.clientProgramID.startsWith("DNC")
                    && session.implConn.clientProgramID.compareTo("DNC1006") >= 0;
            if (statusByte && valueLength > 0) {
                // Steps back over the four-byte length just written and rewrites it. For example,
                // 40000 bytes give 40002 instead of 40001, so the length counts the trailing
                // status byte.
                writer.position -= 4;
                writer.writeIntNoCount((int) valueLength + 2);
            }

            if (session.protocolVersion >= 7) {
                if (obj != null && !obj.isNull()) {
                    writer.writeByte(0);
                } else {
                    writer.writeByte(0xff);    // NULL
                }
            }

            // Space left in the first segment after the headers.
            int availableSpace = 32757;
            if (valueLength > 0) {  // if we have a length, leave room for it
                availableSpace -= 4;
            }
            // leave room for the null byte
            if (session.protocolVersion >= 7) {
                availableSpace -= 1;
            }

            writer.ensureCapacity(0x7ffff);

            // valueOffset tracks how many bytes have been sent so far, and each read starts there.
            long valueOffset = 0L;
            int length = availableSpace;
            // For 70000 bytes on protocol version 7, the first segment takes 32752 bytes and the
            // second 32765, leaving 65517 sent. The third read gets 4483, which is short of 32765,
            // so the loop stops. The length test also ends the loop when a value exactly fills a
            // segment, without another read.
            for (; ; ) {
                int bytesRead = obj.readBytes(valueOffset, writer.buffer, writer.position, length);
                if (bytesRead > 0) {
                    writer.position += bytesRead;
                    writer.dataLength += bytesRead;
                    valueOffset += bytesRead;
                }

                // Short read or all bytes sent: done.
                if (bytesRead < length || valueLength == valueOffset) break;

                // Continue in a new segment.
                writer.flushBuffer();

                position = writer.position;
                writer.writeCodePoint(0xffff);

                length = 32765;
            }
            if (statusByte) {
                // A full segment leaves the status byte to a segment of its own.
                if (writer.position - position == 32767) {
                    writer.flushBuffer();
                    position = writer.position;
                    writer.writeCodePoint(0xffff);
                }
                writer.writeByte(0x7f);
            }
            // Patches the length of the last segment, which now includes any status byte.
            writer.endLengthPrefixed(position);    // the parameter length
        }
    }
}
