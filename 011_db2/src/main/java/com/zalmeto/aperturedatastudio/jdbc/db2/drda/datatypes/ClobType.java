package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.DateValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.DoubleFormatter;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.BaseModifiedFormattedData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.BlobData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataHolder;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.FormattedData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.ModifiedFormattedData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.StreamLobLocator;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.CursorReader;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This class implements most of the functionality which
 * converts data values between internal Java or JDBC
 * representations, and the DRDA wire format for CLOB column types
 * (type code 202, SQL type 408).
 */
public class ClobType
        extends DrdaDataType {
    /**
     * Create a data type instance.
     *
     * @param session  the DRDA session context implementing the protocol
     */
    public ClobType(DrdaConnection session) {
        // 0xCA is 202 and 0x198 is 408, matching the class comment.
        super(session, (short) 0xCA, 0x198, "CLOB", Types.CLOB);
        lobType = true;
        usesLocator = true;
        fixedLength = false;
        variableLength = true;
        // The 0x8009 (32777) form is read and written with an 8-byte length. The 0x8004 form uses
        // a 4-byte length.
        if (this.session.protocolVersion >= 8) lobSqlType = 0x8009;
        else lobSqlType = 0x8004;
        // copy input/output codecs from session
        this.asciiInputCodec = this.session.asciiConverter;
        // The codecs are captured once here. Subclasses overwrite them after calling this
        // constructor.
        this.inputCodec = this.session.serverCodePageConverter;
        this.asciiOutputCodec = this.session.asciiConverter;
        this.outputCodec = this.session.sbcsConverter;
    }

    /**
     * Set the stream size metadata for the column.
     * This value describes the maximum length of the stream, and should
     * be set based on metadata describing the column.
     *
     * @param column     the descriptor for the column whose length is specified
     * @param drdaType   the actual DRDA protocol type code for the column type
     * @param precision  the precision, or length value, specified by the type
     * @param scale      the scale value specified by the type
     * @param maxStream  the maximum length of the stream, or the length specified by the type
     */
    @Override
    public final void setMetadata(ColumnDescriptor column, int drdaType,
            int precision, int scale, long maxStream) {
        // For the LOB type codes, keep the existing length unless it is unset.
        if (drdaType == 0x8009 ||
                drdaType == 0x8004) {
            // For the LOB codes, a length already set is kept. Precision and display length are
            // both reset to the maximum if either is zero. maxStream and lengthValue are not
            // touched on this path.
            if (column.precision == 0 || column.displaySize == 0) {
                column.precision = Integer.MAX_VALUE;
                column.displaySize = Integer.MAX_VALUE;
            }
            column.sqlType = drdaType;
        } else if (maxStream == 0 || maxStream > Integer.MAX_VALUE) {
            // A zero or oversize stream length cannot be used as precision, so the column is
            // reported at the maximum. lengthValue still keeps the raw value, e.g. 0 or
            // 3,000,000,000.
            column.precision = Integer.MAX_VALUE;
            column.displaySize = Integer.MAX_VALUE;
            column.length = (int) Math.min(maxStream, Integer.MAX_VALUE);
            column.sqlType = lobSqlType;
        } else {
            // If the length is defined or calculated, use it.
            column.length = (int) Math.min(maxStream, Integer.MAX_VALUE);
            // An override converter wins over the codec of the column's current data type, which
            // need not be this instance.
            CharConverter converter;
            if (column.converter != null) {
                converter = column.converter;
            } else {
                converter = column.dataType.inputCodec;
            }
            // Variable-width or absent converters take the length as is. Fixed-width ones scale it
            // to bytes: 1,000 chars at 2 bytes give 2,000, while 1,500,000,000 at 2 bytes give
            // 3,000,000,000 and are clamped to Integer.MAX_VALUE. The product is computed as a
            // long, so it cannot wrap before the check.
            if (converter == null || !converter.hasFixedWidth()) {
                column.precision = (int) maxStream;
            } else {
                long out = maxStream * converter.getBytesPerChar();
                if (out > Integer.MAX_VALUE) {
                    column.precision = Integer.MAX_VALUE;
                } else {
                    column.precision = (int) out;
                }
            }
            column.displaySize = (int) column.precision;
            column.sqlType = lobSqlType;
        }
        // LOB columns never carry padding or scale.
        column.padding = 0;
        column.scale = 0;
    }

    /**
     * Resolve the datatype to use for the given CCSID.
     * CCSIDs 1200 and 13488 resolve to datatype 204, CCSID 1208
     * resolves to datatype 206; all others resolve to this type.
     *
     * @param outbound  true if the data type represents
     *                  outbound data
     * @param length    the declared length width for the value
     * @param ccsid     the CCSID of the value
     *
     * @return the DRDA datatype for the specified CCSID.
     */
    @Override
    public DrdaDataType resolveType(boolean outbound,
                                 int length, int ccsid) {
        switch (ccsid) {
            // UTF-16 CCSIDs
            case 1200:
            case 13488:
                return session.getDataType(204);
            // UTF-8 CCSID
            case 1208:
                return session.getDataType(206);
            default:
                return this;
        }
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
     * Read a data value from the source into the holder.
     *
     * @param responder  the request managing data flow
     * @param source     the source of data bytes, which are formatted
     *                   for the the type specified on the instance.
     * @param column     the column definition of the value
     * @param value      the DataHolder to read the data values into.
     *
     * @throws DrdaException
     * @throws SQLException
     */
    @Override
    public final void readValue(DrdaRequest responder,
                                DrdaBuffer source,
                                ColumnDescriptor column,
                                DataHolder value)
            throws DrdaException, SQLException {
        long length;
        byte state = 0x00;
        char[] chars;
        // The holder must be a BaseModifiedFormattedData, as createValue builds; any other holder
        // fails this cast.
        BaseModifiedFormattedData data = (BaseModifiedFormattedData) value;
        int byteLength;
        // Read the length definition.
        if ((short) column.sqlType == (short) -32759) {
            state = source.readByte();
            length = source.readLong();
        } else {
            length = source.readInt();
        }
        // State and raw length are stored before any branching, so the holder has them even when
        // no data follows.
        data.setByteData(state);
        data.setLongData(length);
        // State 0x01: the value follows inline; read and decode it now.
        if (state == 0x01) {
            // The length counts characters. A fixed-width 2-byte converter needs twice as many
            // bytes, e.g. 50 chars take 100 bytes; any other converter reads one byte per counted
            // unit.
            if (length > 0) {
                CharConverter converter = data.getDescriptor();
                if (converter.hasFixedWidth() && converter.getBytesPerChar() == 2) {
                    byteLength = (int)(length << 1);
                } else {
                    byteLength = (int)length;
                }
                chars = data.charWorkBuffer((int)length);
                byte[] byteBuffer;
                int byteOffset;
                // When the whole value is already buffered, it is decoded straight from the source
                // buffer. The offset is taken before consume advances it. Otherwise the bytes are
                // first copied into the holder's scratch buffer.
                if (source.getAvailable() >= byteLength) {
                    byteBuffer = source.getBuffer();
                    byteOffset = source.getOffset();

                    source.consume(byteLength);
                } else {
                    byteBuffer = data.getScratchBuffer(byteLength);
                    byteOffset = 0;
                    source.readBytes(byteBuffer, byteOffset, byteLength);
                }
                // decode returns the number of characters produced, which replaces the declared
                // length.
                length = converter.decode(byteBuffer, byteOffset, byteLength, chars, 0);
            } else {
                // An inline length of zero or less is stored as an empty, non-null value.
                chars = DrdaConstants.emptyChars;
                length = 0;
            }
            data.setChars(chars, (int)length);
            data.setNull2(false);
            // For an outbound column whose cursor holds a different holder, the decoded text is
            // handed to the cursor as an error.
            if (column.outbound &&
                    column.parameter.getData() != data) {
                column.parameter.setString(
                        data.getString(-1, session.exceptions));
            }
            return;
        } else if (length == 0) {
            data.setNull2(false);
            return;
        }
        // At this point, the stream locator has been read.  Check
        // if the stream needs to be fetched now or later.
        if (state == 0x03) {
            // Read the 8 bytes that follow the length.
            byte[] checksum = data.getChecksumCopy();
            // A buffer returned by getChecksumCopy is reused. A new 8-byte array is made only when
            // it returns null.
            if (checksum == null) {
                checksum = new byte[8];
            }
            source.readBytes(checksum, 0, 8);
            data.setByteArray(checksum);
            // The responder must be a CursorReader; any other DrdaRequest fails this cast with
            // ClassCastException. The holder is flagged with setNull2(true) and
            // setNullable(false).
            data.setLobLocator((CursorReader)responder);
            data.setNull2(true);
            data.setNullable(false);
        } else {
            // Any other state with a nonzero length leaves the holder flagged null. This includes
            // the 4-byte length form, whose state is always 0.
            data.setNull2(true);
        }
        // Outbound columns are fetched at once; all others are queued through sendValueDeferred.
        if (data.isNull2()) {
            if (column.outbound) {
                responder.sendValue(column);
            } else {
                responder.sendValueDeferred(column);
            }
        }
    }

    /**
     * Write a value with the given scale and length to a column in the
     * output row. The value is converted first when the session
     * normalizes LOBs. Values without a raw stream that are neither
     * stream locators nor BLOB data are written directly, all others
     * are written in chunks.
     *
     * @param dest    the request managing data flow
     * @param writer  target for the value bytes
     * @param column  the column definition for which
     *                the value is written
     * @param value   the value to write
     * @param scale   the scale of the value
     * @param length  a new length, specified by the output call
     *                which specified the value
     *
     * @throws SQLException
     * @throws DrdaException
     */
    @Override
    public final void writeValueWithLength(DrdaRequest dest,
                                       DrdaWriter writer,
                                       ColumnDescriptor column,
                                       DataHolder value,
                                       short scale,
                                       int length)
            throws SQLException, DrdaException {
        if (session.normalizeLobs) {
            value.convertTo(outputCodec);
        }
        // Only plain in-memory values are written in one piece. Anything with a raw stream, a
        // stream locator or BLOB data is written in chunks.
        if (value.getRawStream() == null &&
                !(value instanceof StreamLobLocator) &&
                !(value instanceof BlobData)) {
            writeLobChars(writer, value, scale, length);
        } else {
            writeLobBytes(writer, value, scale, length);
        }
    }

    /**
     * Write the value transport representation for the value.
     *
     * @param dest             the request managing data flow
     * @param writer           target for the value bytes
     * @param column           the column definition for which
     *                         the value transport
     *                         representation is written
     * @param value            a DataHolder instance, used to
     *                         determine the value
     *
     * @throws SQLException
     * @throws DrdaException
     */
    @Override
    public void writeValue(DrdaRequest dest,
                           DrdaWriter writer,
                           ColumnDescriptor column,
                           DataHolder value)
            throws SQLException, DrdaException {
        long length = value.getLongData();
        // 32777 is 0x8009. That form gets a short 2 and an 8-byte length; any other form gets a
        // 4-byte length. A zero length sends the header only and leaves column.holder unchanged.
        if (column.sqlType == 32777) {
            dest.writer.writeShort(2);
            dest.writer.writeLong(length);
            if (length != 0) {
                column.holder = value;
                dest.sendValue(column);
            }
        } else {
            dest.writer.writeInt((int)length);
            if (length != 0) {
                column.holder = value;
                dest.sendValue(column);
            }
        }
    }

    /**
     * Write an entire byte array to the output stream.
     * The data is written directly as input for the LOB column,
     * and is not sent as a locator.
     *
     * @param dest    the request managing data flow
     * @param writer  target for the length bytes
     * @param column  the column descriptor for the output column
     * @param source  the source buffer for the bytes to be written
     * @param start   the start index of the data bytes in the source array
     * @param length  the length of the data to be written.
     *
     * @throws SQLException
     * @throws DrdaException
     */
    @Override
    public void writeBytes(DrdaRequest dest,
                           DrdaWriter writer,
                           ColumnDescriptor column,
                           byte[] source,
                           int start,
                           int length)
            throws SQLException, DrdaException {
        // 32777 is 0x8009. In this form the length is read back from the holder, so setBytesData
        // must run before writeLong. The 4-byte form writes the length argument before the data is
        // stored.
        if (column.sqlType == 32777) {
            writer.writeShort(2);
            setBytesData(column, source, start, length);
            writer.writeLong(column.holder.getLongData());
            dest.sendValue(column);
        } else {
            writer.writeInt((int)length);
            setBytesData(column, source, start, length);
            dest.sendValue(column);
        }
    }

    /**
     * Write a byte array to the output stream; this is written
     * the same way as by writeBytes.
     *
     * @param dest    the request managing data flow
     * @param writer  target for the length bytes
     * @param column  the column descriptor for the output column
     * @param source  the source buffer for the bytes to be written
     * @param start   the start index of the data bytes in the source array
     * @param length  the length of the data to be written.
     *
     * @throws SQLException
     * @throws DrdaException
     */
    @Override
    public void writeBytesChunked(DrdaRequest dest,
                                  DrdaWriter writer,
                                  ColumnDescriptor column,
                                  byte[] source,
                                  int start,
                                  int length)
            throws SQLException, DrdaException {
        // Same as writeBytes; no separate chunking happens here.
        if (column.sqlType == 32777) {
            writer.writeShort(2);
            setBytesData(column, source, start, length);
            writer.writeLong(column.holder.getLongData());
            dest.sendValue(column);
        } else {
            writer.writeInt((int)length);
            setBytesData(column, source, start, length);
            dest.sendValue(column);
        }
    }

    /**
     * Write data from a String.
     *
     * @param dest    the request managing data flow
     * @param writer  target for the string data
     * @param column  the column for to write
     * @param source  the source String to read from
     *
     * @throws SQLException
     */
    @Override
    public void writeString(DrdaRequest dest,
                            DrdaWriter writer,
                            ColumnDescriptor column,
                            String source)
            throws SQLException, DrdaException {
        // setStringData replaces column.holder, which writeValue then reads.
        setStringData(column, source);
        writeValue(dest, writer, column, column.holder);
    }

    /**
     * Write the first ten characters of the value's string form.
     *
     * @param dest    the request managing data flow
     * @param writer  target for the string data
     * @param column  the column descriptor for the output column
     * @param source  the source value to write
     *
     * @throws SQLException
     * @throws DrdaException
     */
    @Override
    public final void writeLobLocator(DrdaRequest dest,
                                      DrdaWriter writer,
                                      ColumnDescriptor column,
                                      DateValue source)
            throws SQLException, DrdaException {
        // The string form must have at least ten characters; substring throws
        // StringIndexOutOfBoundsException otherwise.
        setStringData(column, source.toString().substring(0, 10));
        writeValue(dest, writer, column, column.holder);
    }

    /**
     * Write the value's formatted string form.
     *
     * @param dest    the request managing data flow
     * @param writer  target for the string data
     * @param column  the column descriptor for the output column
     * @param source  the source value to write
     *
     * @throws SQLException
     * @throws DrdaException
     */
    @Override
    public final void writeLobLocatorAlt(DrdaRequest dest,
                                     DrdaWriter writer,
                                     ColumnDescriptor column,
                                     DateValue source)
            throws SQLException, DrdaException {
        setStringData(column, source.toFormattedString());
        writeValue(dest, writer, column, column.holder);
    }

    /**
     * Write the value's full string form.
     *
     * @param dest    the request managing data flow
     * @param writer  target for the string data
     * @param column  the column descriptor for the output column
     * @param source  the source value to write
     *
     * @throws SQLException
     * @throws DrdaException
     */
    @Override
    public final void writeLobHandle(DrdaRequest dest,
                                     DrdaWriter writer,
                                     ColumnDescriptor column,
                                     DateValue source)
            throws SQLException, DrdaException {
        setStringData(column, source.toString());
        writeValue(dest, writer, column, column.holder);
    }

    /**
     * Write data from a Boolean.
     *
     * @param dest  the request managing data flow
     * @param writer  target for the string data
     * @param column  the column for to write
     * @param source  the source boolean value to store
     *
     * @throws SQLException
     */
    @Override
    public final void writeBoolean(DrdaRequest dest,
                                   DrdaWriter writer,
                                   ColumnDescriptor column,
                                   boolean source)
            throws SQLException, DrdaException {
        setStringData(column, Boolean.toString(source));
        writeValue(dest, writer, column, column.holder);
    }

    /**
     * Write data from a byte type.
     *
     * @param dest  the request managing data flow
     * @param writer  target for the string data
     * @param column  the column for to write
     * @param source  the source byte value to store
     *
     * @throws SQLException
     */
    @Override
    public final void writeByte(DrdaRequest dest,
                                DrdaWriter writer,
                                ColumnDescriptor column,
                                byte source)
            throws SQLException, DrdaException {
        setStringData(column, Byte.toString(source));
        writeValue(dest, writer, column, column.holder);
    }

    /**
     * Write data from a short type.
     *
     * @param dest  the request managing data flow
     * @param writer  target for the string data
     * @param column  the column for to write
     * @param source  the source short value to store
     *
     * @throws SQLException
     */
    @Override
    public final void writeShort(DrdaRequest dest,
                                 DrdaWriter writer,
                                 ColumnDescriptor column,
                                 short source)
            throws SQLException, DrdaException {
        setStringData(column, Short.toString(source));
        writeValue(dest, writer, column, column.holder);
    }

    /**
     * Write data from a int type.
     *
     * @param dest  the request managing data flow
     * @param writer  target for the string data
     * @param column  the column for to write
     * @param source  the source int value to store
     *
     * @throws SQLException
     */
    @Override
    public final void writeInt(DrdaRequest dest,
                               DrdaWriter writer,
                               ColumnDescriptor column,
                               int source)
            throws SQLException, DrdaException {
        setStringData(column, Integer.toString(source));
        writeValue(dest, writer, column, column.holder);
    }

    /**
     * Write data from a long type.
     *
     * @param dest  the request managing data flow
     * @param writer  target for the string data
     * @param column  the column for to write
     * @param source  the source long value to store
     *
     * @throws SQLException
     */
    @Override
    public final void writeLong(DrdaRequest dest,
                                DrdaWriter writer,
                                ColumnDescriptor column,
                                long source)
            throws SQLException, DrdaException {
        setStringData(column, Long.toString(source));
        writeValue(dest, writer, column, column.holder);
    }

    /**
     * Write data from a float type.
     *
     * @param dest  the request managing data flow
     * @param writer  target for the string data
     * @param column  the column for to write
     * @param source  the source float value to store
     *
     * @throws SQLException
     */
    @Override
    public final void writeFloat(DrdaRequest dest,
                                 DrdaWriter writer,
                                 ColumnDescriptor column,
                                 float source)
            throws SQLException, DrdaException {
        setStringData(column, Float.toString(source));
        writeValue(dest, writer, column, column.holder);
    }

    /**
     * Write data from a double type.
     *
     * @param dest  the request managing data flow
     * @param writer  target for the string data
     * @param column  the column for to write
     * @param source  the source double value to store
     *
     * @throws SQLException
     */
    @Override
    public final void writeDouble(DrdaRequest dest,
                                  DrdaWriter writer,
                                  ColumnDescriptor column,
                                  double source)
            throws SQLException, DrdaException {
        // The connection setting chooses between Double.toString and DoubleFormatter.
        // DoubleFormatter gets the shared charBuffer, which is grown to at least 32 chars first.
        if (session.implConn.connection.useStringDouble()) {
            setStringData(column, Double.toString(source));
        } else {
            if (charBuffer.length < 32) {
                charBuffer = new char[32];
            }
            setStringData(column, DoubleFormatter.format(source, charBuffer));
        }
        writeValue(dest, writer, column, column.holder);
    }

    /**
     * Write data from a BigDecimal type.
     *
     * @param dest  the request managing data flow
     * @param writer  target for the string data
     * @param column  the column for to write
     * @param source  the source BigDecimal value to store
     *
     * @throws SQLException
     */
    @Override
    public final void writeBigDecimal(DrdaRequest dest,
                                      DrdaWriter writer,
                                      ColumnDescriptor column,
                                      BigDecimal source)
            throws SQLException, DrdaException {
        setStringData(column, source.toString());
        writeValue(dest, writer, column, column.holder);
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
    public final void skipValue(DrdaBuffer source,
                          ColumnDescriptor column)
            throws DrdaException, SQLException {
        internalError("skipData not yet implemented on DRDAClobType");
    }

    /**
     * Write the FDODSC format descriptor for the long column.
     * Unless the session skips inline LOBs, a value whose encoded
     * length fits the inline limit of datatype 51 switches the column
     * to that type, which then writes the descriptor.
     *
     * @param dest        the request managing data flow
     * @param column      the column definition for which the descriptor is written
     * @param value       a DataValue instance, used by
     *                    built-in datatypes to determine the length
     * @param dest2       target for the descriptor bytes
     * @param destOffs    the target buffer offset where the
     *                    descriptor is written
     * @param sendLevel7  passed on to the inline type
     *
     * @return true if the descriptor was written by the inline type,
     *         false otherwise
     *
     * @throws SQLException
     * @throws DrdaException
     */
    @Override
    public boolean writeDescriptor(DrdaRequest dest,
                            ColumnDescriptor column, DataValue value, byte[] dest2,
                            int destOffs, boolean sendLevel7)
            throws DrdaException, SQLException {
        // Unless the session disables it, a value within the inline limit of datatype 51 is sent
        // as that type instead of as a LOB.
        if (!session.skipInlineLob) {
            int ccsid = -1;
            // A missing or NULL value keeps -1, so it takes the inline path whenever the limit is
            // non-negative.
            if (value != null && !value.isNull()) {
                ccsid = value.convertTo(outputCodec);
            }
            DrdaDataType inlineType = session.getDataType(51);
            if (ccsid <= inlineType.maxInlineLength) {
                // column.dataType is switched first so that setLength and writeDescriptor both
                // dispatch to the inline type. The column keeps that type afterwards.
                column.dataType = inlineType;
                column.dataType.setMetadata(column, inlineType.lobSqlType, 0, 0, 0);
                column.dataType.writeDescriptor(dest, column,  value, dest2,
                    destOffs, sendLevel7);
                return true;
            }
        }
        // The first byte is the type code of the column's current type, plus one when this type is
        // not nullable and the column is outbound; e.g. 0xCA becomes 0xCB.
        dest2[destOffs] =
                (byte)( column.dataType.typeCode
                + ((!nullable && column.outbound) ? 0x01 : 0x00 ));
        // The LOB SQL type follows in two bytes, high byte first; e.g. 0x8009 gives 0x80 then
        // 0x09.
        dest2[destOffs + 1] = (byte)((column.dataType.lobSqlType >> 8) & 0xFF);
        dest2[destOffs + 2] = (byte)((column.dataType.lobSqlType) & 0xFF);
        return false;
    }

    /**
     * Store a String as the column value and update the
     * column length from it.
     *
     * @param column  the column descriptor for the column,
     *                used to find the holder.
     * @param data    the string value to store.
     *
     * @throws SQLException
     */
    protected void setStringData(ColumnDescriptor column, String data)
            throws SQLException {
        DataHolder value = column.getHolder();
        // Any holder that is not a ModifiedFormattedData is replaced. The cast below needs it to
        // be a BaseModifiedFormattedData.
        if (!(value instanceof ModifiedFormattedData)) {
            value = new ModifiedFormattedData(session.implConn.connection, session, outputCodec);
            column.setHolder(value);
        }
        ((BaseModifiedFormattedData)value).setString(data);
        column.holder = value;
        // lobSqlType is 0x8009 or 0x8004 as set in the constructor, so setLength takes its LOB
        // branch. The string length is not used there; only an unset precision becomes
        // Integer.MAX_VALUE.
        setMetadata(column, lobSqlType, 0, 0, (long)data.length());
    }

    /**
     * Store an array of bytes as the column value and update the
     * column length from it.
     *
     * @param column  the column descriptor for the column,
     *                used to find the holder.
     * @param data    the array of bytes containing the data.
     * @param off     the offset of the first data byte in the array.
     * @param len     the number of bytes to store.
     *
     * @throws SQLException
     */
    protected void setBytesData(ColumnDescriptor column,
            byte[] data, int off, int len)
            throws SQLException {
        DataHolder value = column.getHolder();
        // A FormattedData holder is reset and reused, and any other holder is replaced. The cast
        // below requires the holder to be a BlobData.
        if (!(value instanceof FormattedData)) {
            value = new FormattedData(session.implConn.connection, session);
            column.setHolder(value);
        } else {
            value.reset();
        }
        BlobData blob = (BlobData)value;
        try {
            blob.writeBytes(0, data, off, len);
        } catch (DrdaException proto) {
            throw session.exceptions.wrapException(proto);
        }
        column.holder = value;
        // As in setStringData, lobSqlType sends setLength down its LOB branch, so len does not
        // change the precision.
        setMetadata(column, lobSqlType, 0, 0, (long)len);
    }
}
