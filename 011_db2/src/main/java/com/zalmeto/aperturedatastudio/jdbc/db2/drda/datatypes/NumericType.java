/*
 * Handles NUMERIC columns whose values are sent as zoned decimal bytes, cd.length bytes per value.
 * Every primitive and string read goes through readBigDecimal and then narrows the result. Every
 * write widens its argument to a BigDecimal and passes it to the parent type's writeBigDecimal.
 * setMetadata, also reached from writeNullIndicator, sets cd.length and cd.scale, so it must run
 * before a value is read or created. writeDescriptor hands descriptor output to the session's type
 * 15.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.NumericData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.math.BigDecimal;
import java.sql.SQLException;

public class NumericType extends FixedLengthType {
    private static String footprint = "$Revision$";
    /**
     * Scratch array for values that are not fully present in the buffer. It starts as
     * DrdaConstants.defaultBytes and is only replaced by a larger array, never shrunk, so it is
     * reused by later reads on this instance.
     */
    private byte[] byteBuffer;

    public NumericType(DrdaConnection conn) {
        super(conn, (short)16, 488, "NUMERIC", 2);
        this.byteBuffer = DrdaConstants.defaultBytes;
        this.lengthIndicator = 15;
        this.maxScale = 5;
    }

    @Override
    public final void setMetadata(ColumnDescriptor cd, int radix, int precision, int scale, long maxLength) {
        cd.precision = precision;
        cd.displaySize = precision + 3;
        cd.length = precision;
        cd.scale = scale;
        cd.scale = scale;
    }

    @Override
    public final int readBytes(DrdaBuffer reader, ColumnDescriptor cd, byte[] bytes, int offset, int maxBytes) throws DrdaException, SQLException {
        return reader.readBytes(bytes, offset, maxBytes);
    }

    @Override
    public final boolean readBoolean(DrdaBuffer reader, ColumnDescriptor cd) throws SQLException, DrdaException {
        BigDecimal bd = this.readBigDecimal(reader, cd);
        // longValue drops the fraction, so 0.5 reads as false.
        return bd.longValue() != 0L;
    }

    @Override
    public final void writeBoolean(DrdaRequest w, DrdaWriter writer, ColumnDescriptor cd, boolean x) throws DrdaException, SQLException {
        this.writeBigDecimal(w, writer, cd, x ? BigDecimal.ONE : BigDecimal.ZERO);
    }

    @Override
    public final byte readByte(DrdaBuffer reader, ColumnDescriptor cd) throws SQLException, DrdaException {
        BigDecimal bd = this.readBigDecimal(reader, cd);
        // byteValue keeps only the low 8 bits without a range check, so 300 reads as 44.
        return bd.byteValue();
    }

    @Override
    public final void writeByte(DrdaRequest w, DrdaWriter writer, ColumnDescriptor cd, byte x) throws DrdaException, SQLException {
        this.writeBigDecimal(w, writer, cd, new BigDecimal(x));
    }

    @Override
    public final short readShort(DrdaBuffer reader, ColumnDescriptor cd) throws SQLException, DrdaException {
        BigDecimal bd = this.readBigDecimal(reader, cd);
        return bd.shortValue();
    }

    @Override
    public final void writeShort(DrdaRequest w, DrdaWriter writer, ColumnDescriptor cd, short x) throws DrdaException, SQLException {
        this.writeBigDecimal(w, writer, cd, new BigDecimal(x));
    }

    @Override
    public final int readInt(DrdaBuffer reader, ColumnDescriptor cd) throws SQLException, DrdaException {
        BigDecimal bd = this.readBigDecimal(reader, cd);
        return bd.intValue();
    }

    @Override
    public final void writeInt(DrdaRequest w, DrdaWriter writer, ColumnDescriptor cd, int x) throws DrdaException, SQLException {
        this.writeBigDecimal(w, writer, cd, new BigDecimal(x));
    }

    @Override
    public final long readLong(DrdaBuffer reader, ColumnDescriptor cd) throws SQLException, DrdaException {
        BigDecimal bd = this.readBigDecimal(reader, cd);
        return bd.longValue();
    }

    @Override
    public final void writeLong(DrdaRequest w, DrdaWriter writer, ColumnDescriptor cd, long x) throws DrdaException, SQLException {
        this.writeBigDecimal(w, writer, cd, new BigDecimal(x));
    }

    @Override
    public final float readFloat(DrdaBuffer reader, ColumnDescriptor cd) throws SQLException, DrdaException {
        BigDecimal bd = this.readBigDecimal(reader, cd);
        return bd.floatValue();
    }

    @Override
    public final void writeFloat(DrdaRequest w, DrdaWriter writer, ColumnDescriptor cd, float x) throws SQLException, DrdaException {
        // new BigDecimal(float) keeps the exact binary value, so 0.1f arrives as
        // 0.100000001490116119384765625, not 0.1.
        this.writeBigDecimal(w, writer, cd, new BigDecimal(x));
    }

    @Override
    public final double readDouble(DrdaBuffer reader, ColumnDescriptor cd) throws DrdaException, SQLException {
        BigDecimal bd = this.readBigDecimal(reader, cd);
        return bd.doubleValue();
    }

    @Override
    public final void writeDouble(DrdaRequest w, DrdaWriter writer, ColumnDescriptor cd, double x) throws DrdaException, SQLException {
        this.writeBigDecimal(w, writer, cd, new BigDecimal(x));
    }

    @Override
    public final BigDecimal readBigDecimal(DrdaBuffer buf, ColumnDescriptor cd) throws SQLException, DrdaException {
        int length = cd.length;
        // Fast path: the value is decoded in place at the current offset, and consume is called
        // afterwards so the next column starts just past these bytes.
        if(buf.getAvailable() >= length){
            BigDecimal value = this.session.datatypeIndexer.decodeZoned(buf.getBuffer(),buf.getOffset(),length, cd.scale);
            buf.consume(length);
            return value;
        } else {
            // Slow path: the bytes are copied into byteBuffer and decoded from its start; the
            // array is only reallocated when it is shorter than this column.
            if (this.byteBuffer.length < length) {
                this.byteBuffer = new byte[length];
            }
            buf.readBytes(this.byteBuffer, 0, length);
            return this.session.datatypeIndexer.decodeZoned(this.byteBuffer,0,length, cd.scale);
        }
    }

    @Override
    public final String readString(DrdaBuffer reader, ColumnDescriptor cd) throws SQLException, DrdaException {
        BigDecimal data = this.readBigDecimal(reader, cd);
        // toPlainString never uses exponent notation, so unscaled digits 12345 with scale 2 give
        // "123.45".
        return data.toPlainString();
    }

    @Override
    public final void writeString(DrdaRequest w, DrdaWriter writer, ColumnDescriptor cd, String str) throws SQLException, DrdaException {
        try {
            // Text that does not parse, such as "abc", is reported through the type's
            // unsupported-conversion exception instead of a NumberFormatException.
            this.writeBigDecimal(w, writer, cd, new BigDecimal(str));
        } catch (NumberFormatException e) {
            throw cd.dataType.createByteUnsupportedException();
        }
    }

    @Override
    public final void writeNullIndicator(DrdaRequest w, ColumnDescriptor cd, byte[] buffer, int dptr) throws DrdaException, SQLException {
        // Precision and scale are read from two consecutive bytes at dptr and applied through
        // setMetadata, which also sets cd.length; radix and maxLength are passed as 0.
        byte precision = buffer[dptr];
        byte scale = buffer[dptr + 1];
        cd.dataType.setMetadata(cd, 0, precision, scale, 0L);

        cd.nullIndicatorSet = true;
    }

    @Override
    public final boolean writeDescriptor(DrdaRequest w, ColumnDescriptor cd, DataValue array, byte[] buffer, int dptr, boolean flag) throws DrdaException, SQLException {
        // cd.dataType is replaced for good, so later calls on this descriptor go to type 15; true
        // is returned whatever the delegate returns.
        cd.dataType = this.session.getDataType(15);
        cd.dataType.writeDescriptor(w, cd, array, buffer, dptr, flag);
        return true;
    }

    @Override
    public DataValue createValue(ColumnDescriptor cd) {
        // The value is sized from cd.length and cd.scale, which setMetadata derives from precision
        // and scale.
        return new NumericData(this.session.implConn.connection, cd.length, cd.scale);
    }

}
