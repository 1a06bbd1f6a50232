/*
 * Describes a TIMESTAMP WITH TIME ZONE column for the DRDA layer. It maps the column's length code
 * to a precision, a scale and a JDBC type, and moves each value as a two-byte length followed by
 * raw bytes. Date values are formatted into, or parsed from, a reused byte buffer using a lazily
 * created Calendar, so whichever write method or readLobHandle runs first allocates both. The
 * scale set by setMetadata and the length code written by writeDescriptor are inverses, so a
 * described column goes back out with the same code.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.DateValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DB2DataDateTime;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;
import java.util.Calendar;

public class TimestampTzType extends VarLengthType {
    private static String footprint = "$Revision$";
    /**
     * Calendar and buffer are created together on first use and then reused by every format and
     * parse; buffer holds maxLength (38) bytes, the most that writeBytes and writeString accept.
     */
    private Calendar calendar;
    /**
     * One-element array handed to parseTimestamp on every read in readLobHandle.
     */
    private int[] zoneOffset = new int[1];
    private byte[] buffer;

    public TimestampTzType(DrdaConnection conn) {
        // The JDBC type id passed up depends on whether the connection reports time-zone timestamp
        // support.
        super(conn, (short) 182, 2448, "TIMESTAMP WITH TIME ZONE", conn.implConn.timestampTzSupported ? 93 : 12);

        this.fixedLength = false;
        this.maxLength = 38;
        this.descriptorLength = 35;
        this.defaultInputCodec = this.session.serverCodePageConverter;
        this.inputCodec = this.session.serverCodePageConverter;
        this.defaultOutputCodec = this.session.sbcsConverter;
        this.outputCodec = this.session.sbcsConverter;
    }

    @Override
    public final void setMetadata(ColumnDescriptor desc, int ndb2Length, int byteLength, int decodedLength, long streamLength) {
        desc.length = ndb2Length;
        desc.precision = ndb2Length;
        desc.flags = 0;
        desc.length = ndb2Length;
        // Code 147 means no fractional digits, and each code above it adds one, so 154 gives scale
        // 154 - 121 - 27 = 6; writeDescriptor turns that back into 148 + 6 = 154.
        if (ndb2Length == 147) {
            desc.scale = 0;
        } else {
            desc.scale = ndb2Length - 121 - 27;
        }

    }

    @Override
    public DataValue createValue(ColumnDescriptor desc) {
        return new DB2DataDateTime(this.session.implConn.connection);
    }

    @Override
    public final int readBytes(DrdaBuffer buf, ColumnDescriptor desc, byte[] toBuf, int ioffset, int inputCodepage) throws DrdaException, SQLException {
        // The two-byte length prefix says how many bytes follow; they are copied unchanged into
        // toBuf at ioffset and the length is returned.
        short len = buf.readShort();
        buf.readBytes(toBuf, ioffset, len);
        return len;
    }

    @Override
    public final void writeBytes(DrdaRequest request, DrdaWriter writer, ColumnDescriptor desc, byte[] fromBuf, int offset, int outputCodepage) throws DrdaException, SQLException {
        // The last argument is taken as the byte count; anything over maxLength raises a
        // truncation error before anything is written.
        int length = outputCodepage;
        if (length > this.maxLength) {
            throw createTruncationException();
        } else {
            writer.writeShort(length);
            writer.writeRawBytes(fromBuf, offset, length);
        }
    }

    @Override
    public final String readString(DrdaBuffer buf, ColumnDescriptor desc) throws DrdaException, SQLException {
        return buf.readStringWithConverter(buf.readShort(), desc.converter);
    }

    @Override
    public final void writeString(DrdaRequest request, DrdaWriter writer, ColumnDescriptor desc, String x) throws DrdaException, SQLException {
        // The check counts characters before encoding, and the prefix written next is that same
        // character count of x.
        if (x.length() > this.maxLength) {
            throw createTruncationException();
        }
        writer.writeShort(x.length());
        writer.encodeString(x, this.outputCodec);
    }

    @Override
    public final void writeLobLocator(DrdaRequest request, DrdaWriter writer, ColumnDescriptor desc, DateValue src) throws SQLException, DrdaException {
        if (this.calendar == null) {
            this.calendar = Calendar.getInstance();
            this.buffer = new byte[this.maxLength];
        }

        // formatTimestamp renders src into the shared buffer and returns the bytes used, which
        // become the length prefix; the next call overwrites the buffer, so the bytes go out at
        // once.
        int len = DB2DataDateTime.formatTimestamp(src, this.buffer, 0, this.maxLength, this.calendar);
        writer.writeShort(len);
        writer.writeRawBytes(this.buffer, 0, len);
    }

    @Override
    public final void writeLobHandle(DrdaRequest request, DrdaWriter writer, ColumnDescriptor desc, DateValue src) throws SQLException, DrdaException {
        if (this.calendar == null) {
            this.calendar = Calendar.getInstance();
            this.buffer = new byte[this.maxLength];
        }

        int len = DB2DataDateTime.formatTimestamp(src, this.buffer, 0, this.maxLength, this.calendar);
        writer.writeShort(len);
        writer.writeRawBytes(this.buffer, 0, len);
    }

    @Override
    public final void writeLobLocatorAlt(DrdaRequest request, DrdaWriter writer, ColumnDescriptor desc, DateValue src) throws SQLException, DrdaException {
        if (this.calendar == null) {
            this.calendar = Calendar.getInstance();
            this.buffer = new byte[this.maxLength];
        }

        int len = DB2DataDateTime.formatTimestamp(src, this.buffer, 0, this.maxLength, this.calendar);
        writer.writeShort(len);
        writer.writeRawBytes(this.buffer, 0, len);
    }

    @Override
    public final DateValue readLobHandle(DrdaBuffer buf, ColumnDescriptor desc) throws DrdaException, SQLException {
        if (this.calendar == null) {
            this.calendar = Calendar.getInstance();
            this.buffer = new byte[this.maxLength];
        }

        short length = buf.readShort();
        buf.readBytes(this.buffer, 0, length);
        return DB2DataDateTime.parseTimestamp(this.buffer, 0, length, this.calendar, this.zoneOffset);
    }

    @Override
    public final int adjustPrecision(ColumnDescriptor ci, int precision) {
        // 147 gives precision 25, 160 gives 38, and any other code c gives c - 122, so 154 gives
        // 32.
        if (precision == 147) {
            return 25;
        } else {
            return precision == 160 ? 38 : precision - 121 - 1;
        }
    }

    // Number of fractional-second digits encoded in the column's length code
    private int decodeLength(ColumnDescriptor ci) {
        int ndb2Length = ci.getPrecision();
        // Codes below 147 keep the scale already in the descriptor; 160 gives 12 digits, and any
        // other code c gives c - 148, so 157 gives 9.
        if (ndb2Length < 147) {
            return ci.getScale();
        } else if (ndb2Length == 147) {
            return 0;
        } else {
            return ndb2Length == 160 ? 12 : ndb2Length - 121 - 27;
        }
    }

    @Override
    public final int adjustScale(ColumnDescriptor ci, int scale) {
        // Without time-zone timestamp support the scale is always -1. Codes 147 to 157 yield 0 to
        // 9 digits, while 158 and above, including 160, also give -1.
        if (this.session.implConn.timestampTzSupported) {
            int ndb2Length = ci.getPrecision();
            if (ndb2Length < 147) {
                return scale;
            }

            if (ndb2Length < 158) {
                int length = this.decodeLength(ci);
                return length > 9 ? -1 : length;
            }
        }

        return -1;
    }

    @Override
    public int getTypeId(ColumnDescriptor ci) {
        int length = this.decodeLength(ci);
        // A digit count of -1 or above 9, such as code 160 with 12 digits, reports type id 12
        // instead of this type's id; getTypeName applies the same test.
        return length != -1 && length <= 9 ? this.typeId : 12;
    }

    @Override
    public String getTypeName(ColumnDescriptor ci) {
        int length = this.decodeLength(ci);
        return length != -1 && length <= 9 ? this.typeName : DrdaConstants.getJdbcTypeName(12);
    }

    @Override
    public final boolean writeDescriptor(DrdaRequest request, ColumnDescriptor desc, DataValue src, byte[] toBuf, int offset, boolean sendValues) throws DrdaException, SQLException {
        // Type code, plus one when the column is nullable and null indicators are in use.
        toBuf[offset] = (byte) (desc.dataType.typeCode + (!this.noNullIndicator && desc.nullable ? 1 : 0));
        toBuf[offset + 1] = 0;
        // The remaining two bytes carry the length code, 0 then 148 + scale, so scale 6 is sent as
        // 154.
        toBuf[offset + 2] = (byte) (148 + desc.scale);
        return false;
    }
}
