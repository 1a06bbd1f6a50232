/*
 * Moves XML column values over DRDA. The constructor picks lengthIndicator from the protocol
 * version, and setMetadata stores it in cd.length, so reads and writes use that field to choose
 * between a marker plus long length and a plain int length. readValue either stores an inline
 * value or records an 8-byte locator and queues the column with the reader; inline values are kept
 * as characters for cursor-positioned columns and as raw bytes otherwise. String and byte writes
 * build a new holder through setStringValue or setBytesValue, which also refresh metadata, then
 * write the length and queue the column. createValue gives BlobData holders when the type id is
 * 2004 and character holders otherwise.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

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
import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharBufferHolder;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.Workspace;

import java.sql.SQLException;

public class XmlType extends DrdaDataType {
    private static String footprint = "$Revision$";
    /**
     * Holds inline values that are not wholly in the receive buffer; it grows to the largest such
     * value and is kept on the instance.
     */
    private byte[] byteBuffer = DrdaConstants.defaultBytes;
    private char[] charBuffer = DrdaConstants.defaultChars;

    public XmlType(DrdaConnection conn){
        super(conn, (short)198, 988, "XML", conn.implConn.defaultSettings);
        this.variableLength = true;
        this.noNullIndicator = true;
        // Only the 2004 type id (java.sql.Types.BLOB) turns the length prefix off; createValue
        // uses the same test to choose a BlobData holder.
        this.requiresLengthPrefix = this.typeId != 2004;
        this.minLength = 1;
        this.fixedLength = false;
        this.isSearchable = true;
        if (this.session.protocolVersion >= 8) {
            // 32777 is 0x8009; readValue, writeValue and writeBytes choose the long length layout
            // when cd.length holds this value.
            this.lengthIndicator = 32777;
        } else {
            this.lengthIndicator = 32772;
        }

        this.fetchFlags = this.session.fetchFlags;
        this.inputCodec = this.session.defaultMixedConverter;
        this.defaultFlags = this.session.defaultFlags;
        this.outputCodec = this.session.defaultMixedConverter;
    }

    @Override
    public final void setMetadata(ColumnDescriptor cd, int lengthIndicator, int length, int lengthPrecision, long maxLength) {
        // A zero maxLength, or one beyond int range, gives Integer.MAX_VALUE precision. For
        // example, maxLength 5000 gives precision and display size 5000. cd.length keeps the
        // length indicator that writeDescriptor sends, so reads and writes pick its layout.
        if (maxLength != 0L && maxLength <= 2147483647L) {
            cd.length = lengthIndicator;
            cd.precision = (int)maxLength;
            cd.displaySize = cd.precision;
        } else {
            cd.length = this.lengthIndicator;
            cd.precision = Integer.MAX_VALUE;
            cd.displaySize = Integer.MAX_VALUE;
        }

        cd.scale = 0;
        cd.scale = 0;
    }

    @Override
    public DataValue createValue(ColumnDescriptor cd) {
        return this.typeId == 2004 ? new BlobData(this.session.implConn.connection, this.session) : new BaseModifiedFormattedData(this.session.implConn.connection, this.session, this.inputCodec);
    }

    @Override
    public final void readValue(DrdaRequest reader, DrdaBuffer buf, ColumnDescriptor cd, DataHolder value) throws DrdaException, SQLException {
        byte locatorType = 0;
        long length;
        // The short cast turns 32777 into -32759, so this is the same test as cd.length == 32777
        // in the write methods. 32772 fails it and uses an int length.
        if ((short)cd.length == -32759) {
            locatorType = buf.readByte();
            length = buf.readLong();
        } else {
            length = buf.readInt();
        }

        value.setByteData(locatorType);
        value.setLongData(length);
        // A zero length is a non-null empty value with no further bytes, whatever locator type was
        // read.
        if (length == 0L) {
            value.setNull2(false);
        } else {
            if (locatorType == 1) {
                // Data follows inline
                int cnt = (int)length;
                int cnt1 = buf.getAvailable();
                // Cursor-positioned columns decode the bytes into a character holder, reusing and
                // truncating any the value already has; others keep raw bytes in a BinaryBuffer.
                if (cd.isCursorPositioned()) {
                    CharConverter conv = value.getDescriptor();
                    Workspace ws = conv.acquireWorkspace();
                    CharBufferHolder chars = value.getUnicodeStream();
                    int[] produced = new int[1];
                    if (chars == null) {
                        chars = new CharBufferHolder();
                    } else {
                        chars.truncate();
                    }

                    if (cnt1 >= cnt) {
                        // On this path only the count that write reports in produced[0] is
                        // consumed from the receive buffer.
                        chars.write(0L, buf.getBuffer(), buf.getOffset(), cnt, ws, produced);
                        buf.consume(produced[0]);
                    } else {
                        if (this.byteBuffer.length < cnt) {
                            this.byteBuffer = new byte[cnt];
                        }

                        // Exactly cnt bytes are copied into byteBuffer first and decoded from
                        // there.
                        buf.readBytes(this.byteBuffer, 0, cnt);
                        chars.write(0L, this.byteBuffer, 0, cnt, ws, produced);
                    }

                    conv.releaseWorkspace(ws);
                    value.setUnicodeStream(chars);
                } else {
                    BinaryBuffer r = value.getRawStream();
                    if (r == null) {
                        r = new BinaryBuffer();
                    } else {
                        r.truncate();
                    }

                    if (cnt1 >= cnt) {
                        // Raw bytes are copied as they are, and exactly cnt bytes are consumed.
                        r.fill(0L, buf.getBuffer(), buf.getOffset(), cnt);
                        buf.consume(cnt);
                    } else {
                        if (this.byteBuffer.length < cnt) {
                            this.byteBuffer = new byte[cnt];
                        }

                        buf.readBytes(this.byteBuffer, 0, cnt);
                        r.fill(0L, this.byteBuffer, 0, cnt);
                    }

                    value.setRawStream(r);
                }

                // Once the inline value is stored, the byte data becomes 2 in place of the 1 that
                // was read.
                value.setByteData((byte)2);
                value.setNull2(false);
                return;
            } else if (locatorType == 3) {
                // 8-byte locator
                byte[] ls;
                if (cd.isCursorPositioned()) {
                    // The cast depends on the cursor test: positioned columns must hold a
                    // BaseModifiedFormattedData, others a BlobData.
                    ls = ((BaseModifiedFormattedData)value).getChecksumCopy();
                } else {
                    ls = ((BlobData)value).getChecksumCopy();
                }

                // An 8-byte array is allocated only when the holder has none to reuse.
                if (ls == null) {
                    ls = new byte[8];
                }

                buf.readBytes(ls, 0, 8);
                value.setByteArray(ls);
                value.setLobLocator((CursorReader)reader);
                value.setNull2(true);
                value.setNullable(false);
            } else {
                value.setNull2(true);
            }

            // Values not completed above are queued: queueColumn for a nullable column,
            // queueColumnDeferred otherwise.
            if (value.isNull2()) {
                if (cd.nullable) {
                    reader.queueColumn(cd);
                } else {
                    reader.queueColumnDeferred(cd);
                }
            }

        }
    }

    @Override
    public final void writeValue(DrdaRequest w, DrdaWriter writer, ColumnDescriptor cd, DataHolder value) throws SQLException, DrdaException {
        long len = value.getLongData();
        // Unless the output codec is UTF-8, the length goes out as -1; since -1 is nonzero, the
        // value is still queued.
        if (!this.outputCodec.isUtf8()) {
            len = -1L;
        }

        // With cd.length 32777 a short 2 precedes the long length, so a non-UTF-8 value writes 2
        // then -1. Otherwise the length is cast to an int.
        if (cd.length == 32777) {
            w.writer.writeShort(2);
            w.writer.writeLong(len);
            if (len != 0L) {
                cd.holder = value;
                w.queueColumn(cd);
            }
        } else {
            w.writer.writeInt((int)len);
            if (len != 0L) {
                cd.holder = value;
                w.queueColumn(cd);
            }
        }

    }

    @Override
    public final void writeValueWithLength(DrdaRequest w, DrdaWriter writer, ColumnDescriptor cd, DataHolder value, short dataType, int lengthType) throws SQLException, DrdaException {
        // With LOB support the value is converted to the output codec before the choice below.
        if (this.session.supportsLobs) {
            value.convertTo(this.outputCodec);
        }

        // Raw streams, stream locators and BlobData values go to writeLobChars; all other values
        // go to writeLobBytes.
        if (value.getRawStream() != null || value instanceof StreamLobLocator || value instanceof BlobData) {
            this.writeLobChars(writer, value, dataType, lengthType);
        } else {
            this.writeLobBytes(writer, value, dataType, lengthType);
        }

    }

    @Override
    public final void writeString(DrdaRequest w, DrdaWriter writer, ColumnDescriptor cd, String str) throws SQLException, DrdaException {
        // setStringValue replaces cd.holder, which writeValue then writes.
        this.setStringValue(cd, str);
        this.writeValue(w, writer, cd, cd.holder);
    }

    @Override
    public final void writeBytes(DrdaRequest w, DrdaWriter writer, ColumnDescriptor cd, byte[] bytes, int off, int len) throws SQLException, DrdaException {
        // Unlike writeValue, this writes len as given, with no UTF-8 check. The holder is set
        // before the column is queued.
        if (cd.length == 32777) {
            writer.writeShort(2);
            writer.writeLong(len);
            this.setBytesValue(cd, bytes, off, len);
            w.queueColumn(cd);
        } else {
            writer.writeInt(len);
            this.setBytesValue(cd, bytes, off, len);
            w.queueColumn(cd);
        }

    }

    /**
     * A new holder is created on every call, and precision is the string's character count. "abc"
     * gives 3, while an empty string gives 0, which setMetadata turns into Integer.MAX_VALUE.
     */
    protected void setStringValue(ColumnDescriptor cd, String str) throws SQLException {
        ModifiedFormattedData value = new ModifiedFormattedData(this.session.implConn.connection, this.session, this.outputCodec);
        value.setString(str);
        cd.holder = value;
        this.setMetadata(cd, this.lengthIndicator, 0, 0, str.length());
    }

    private void setBytesValue(ColumnDescriptor cd, byte[] bytes, int off, int len) throws SQLException {
        FormattedData value = new FormattedData(this.session.implConn.connection, this.session);
        // A whole array is stored without copying; a slice such as off 2, len 5 is copied into a
        // new 5-byte array.
        if (off == 0 && len == bytes.length) {
            value.setByteArray(bytes);
        } else {
            byte[] copy = new byte[len];
            System.arraycopy(bytes, off, copy, 0, len);
            value.setByteArray(copy);
        }

        cd.holder = value;
        this.setMetadata(cd, this.lengthIndicator, 0, 0, len);
    }

    @Override
    public final void skipValue(DrdaBuffer reader, ColumnDescriptor cd) throws DrdaException, SQLException {
        // Skipping is not supported; every call throws.
        throw internalError("skipData not yet implemented on DRDAXMLSEEType");
    }

    @Override
    public final boolean writeDescriptor(DrdaRequest w, ColumnDescriptor cd, DataValue value, byte[] buffer, int dptr, boolean flag) throws DrdaException, SQLException {
        // With noNullIndicator as the constructor sets it, nullability adds nothing. The length
        // indicator follows high byte first: 32777 gives 0x80 and 0x09.
        buffer[dptr] = (byte)(cd.dataType.typeCode + (!this.noNullIndicator && cd.nullable ? 1 : 0));
        buffer[dptr + 1] = (byte)(cd.dataType.lengthIndicator >> 8 & 255);
        buffer[dptr + 2] = (byte)(cd.dataType.lengthIndicator & 255);
        return false;
    }

}
