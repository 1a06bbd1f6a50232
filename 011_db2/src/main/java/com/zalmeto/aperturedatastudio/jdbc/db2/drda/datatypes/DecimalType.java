/*
 * Converts DECIMAL fields, which are column.length bytes shaped by precision and scale, to and
 * from Java values. Every numeric and boolean read goes through readBigDecimal and every such
 * write through writeBigDecimal, both leaving the byte format to session.datatypeIndexer;
 * readString decodes to text the same way. Reads decode in place when the whole field is in the
 * receive buffer and otherwise copy it into a scratch buffer kept on the instance. writeDescriptor
 * sizes the column from the bound value. For values it cannot describe as DECIMAL, it can switch
 * the column to another data type, which then writes the descriptor.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DecimalData2;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DoubleData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.FloatData;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.JvmVersion;
import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * DECIMAL. This is a fixed layout decimal value, for both potentially nullable
 * and non-nullable columns.
 */
public class DecimalType extends FixedLengthType
{
    private static String footprint = "$Revision$";

    /**
     * Temporary buffer we use when a value does not fit into the current
     * receive buffer.
     */
    private byte[] scratchBuffer = DrdaConstants.EMPTY_BYTES;


    /**
     * Creates an instance of this data type type object.
     */
    public DecimalType(DrdaConnection session)
    {
        // 3 is java.sql.Types.DECIMAL; parameters default to precision 15 and scale 5.
        super(session, (short) 14, 484, "DECIMAL", 3);
        defaultPrecision = 15;
        defaultScale = 5;
    }

    /**
     * @inheritDoc
     */
    @Override
    public DrdaDataType resolveType(boolean forParameter, int jdbcType, int jdbcNullability)
    {
        // For a parameter the session's data type 16 is used instead of this one; the other two
        // arguments are ignored.
        if(forParameter)
        {
            return session.getDataType(16);
        }
        return this;
    }

    /**
     * @inheritDoc
     */
    @Override
    public final void setMetadata(ColumnDescriptor column, int length,
                                       int precision, int scale, long maxFieldLength)
    {
        // The length argument is ignored. Precision, display size and byte length change only for
        // a nullable column or a larger precision, so a non-nullable column never shrinks. Scale
        // is always replaced.
        if (column.nullable || (column.precision < precision))
        {
            column.precision = precision;
            // Display size allows three characters beyond the digits, and the byte length is
            // precision / 2 + 1. Precision 15 gives 18 and 8, and precision 4 gives 7 and 3.
            column.displaySize = precision + 3;

            // the field length in bytes.
            column.length = (precision / 2) + 1;
        }
        column.scale = scale;
        column.scale = scale;

    }

    @Override
    public DataValue createValue( ColumnDescriptor column)
    {
        // The holder is sized from column.length and scale, so setMetadata must have run first.
        return new DecimalData2(session.implConn.connection, column.length, column.scale);
    }
    
    /**
     * @inheritDoc
     */
    @Override
    public final int readBytes(DrdaBuffer buffer, ColumnDescriptor column,
                                byte[] target, int length, int remaining)
                        throws DrdaException, SQLException
    {
        // Raw field bytes are copied without decoding.
        return buffer.readBytes(target, length, remaining);
    }

    /**
     * @inheritDoc
     */
    @Override
    public final void writeBytes(DrdaRequest request, DrdaWriter writer,
                    ColumnDescriptor column, byte[] val, int offset, int length)
                        throws DrdaException, SQLException
    {
        // The bytes are written as given, without checking them against column.length.
        writer.writeRaw(val, offset, length);
    }

    /**
     * @inheritDoc
     */
    @Override
    public final boolean readBoolean(DrdaBuffer buffer,
                                                ColumnDescriptor column)
                        throws SQLException, DrdaException
    {
        // The fraction is dropped before the test, so 0.5 reads as false.
        return (readBigDecimal(buffer, column).longValue() != 0);
    }

    /**
     * @inheritDoc
     */
    @Override
    public final void writeBoolean(DrdaRequest request, DrdaWriter writer,
                    ColumnDescriptor column, boolean val)
                    throws DrdaException, SQLException
    {
        // true is sent as 1 and false as 0.
        writeBigDecimal(request, writer,column,(val? BigDecimal.ONE : BigDecimal.ZERO));
    }

    /**
     * @inheritDoc
     */
    @Override
    public final byte readByte(DrdaBuffer buffer, ColumnDescriptor column)
                        throws SQLException, DrdaException
    {
        // Fractions are dropped and only the low eight bits are kept: 300.7 reads as 44.
        return readBigDecimal(buffer, column).byteValue();
    }

    /**
     * @inheritDoc
     */
    @Override
    public final void writeByte(DrdaRequest request, DrdaWriter writer,
                            ColumnDescriptor column, byte val)
                    throws DrdaException, SQLException
    {
        writeBigDecimal(request, writer, column,new BigDecimal(val));
    }

    /**
     * @inheritDoc
     */
    @Override
    public final short readShort(DrdaBuffer buffer, ColumnDescriptor column)
                        throws SQLException, DrdaException
    {
        // Fractions are dropped and only the low 16 bits are kept, so out-of-range values wrap.
        return readBigDecimal(buffer, column).shortValue();
    }

    /**
     * @inheritDoc
     */
    @Override
    public final void writeShort(DrdaRequest request, DrdaWriter writer,
                            ColumnDescriptor column, short val)
                    throws DrdaException, SQLException
    {
        writeBigDecimal(request, writer, column,new BigDecimal(val));
    }

    /**
     * @inheritDoc
     */
    @Override
    public final int readInt(DrdaBuffer buffer, ColumnDescriptor column)
                        throws SQLException, DrdaException
    {
        return readBigDecimal(buffer, column).intValue();
    }

    /**
     * @inheritDoc
     */
    @Override
    public final void writeInt(DrdaRequest request, DrdaWriter writer,
                            ColumnDescriptor column, int val)
                    throws DrdaException, SQLException
    {
        writeBigDecimal(request, writer, column, new BigDecimal(val));
    }

    /**
     * @inheritDoc
     */
    @Override
    public final long readLong(DrdaBuffer buffer, ColumnDescriptor column)
                        throws SQLException, DrdaException
    {
        return readBigDecimal(buffer, column).longValue();
    }

    /**
     * @inheritDoc
     */
    @Override
    public final void writeLong(DrdaRequest request, DrdaWriter writer,
                            ColumnDescriptor column, long val)
                    throws DrdaException, SQLException
    {
        writeBigDecimal(request, writer, column,new BigDecimal(val));
    }

    /**
     * @inheritDoc
     */
    @Override
    public final float readFloat(DrdaBuffer buffer, ColumnDescriptor column)
                        throws SQLException, DrdaException
    {
        // floatValue rounds to the nearest float, so digits beyond its precision are lost.
        return readBigDecimal(buffer, column).floatValue();
    }

    /**
     * @inheritDoc
     */
    @Override
    public final void writeFloat(DrdaRequest request, DrdaWriter writer,
                            ColumnDescriptor column, float val)
                    throws SQLException, DrdaException
    {
        // new BigDecimal(float) takes the exact binary value after widening to double. 0.1f
        // becomes 0.100000001490116119384765625 before encodeDecimal applies the column's
        // precision and scale.
        writeBigDecimal(request, writer, column,new BigDecimal(val));
    }

    /**
     * @inheritDoc
     */
    @Override
    public final double readDouble(DrdaBuffer buffer,
                            ColumnDescriptor column)
                        throws DrdaException, SQLException
    {
        return readBigDecimal(buffer, column).doubleValue();
    }

    /**
     * @inheritDoc
     */
    @Override
    public final void writeDouble(DrdaRequest request, DrdaWriter writer,
                            ColumnDescriptor column, double val)
                    throws DrdaException, SQLException
    {
        // new BigDecimal(double) is exact, so 0.1 arrives as
        // 0.1000000000000000055511151231257827021181583404541015625, not as 0.1.
        writeBigDecimal(request, writer, column, new BigDecimal(val));
    }

    /**
     * @inheritDoc
     */
    @Override
    public final BigDecimal readBigDecimal(DrdaBuffer buffer,
                            ColumnDescriptor column)
                        throws SQLException, DrdaException
    {
        // column.length is the field size in bytes set by setMetadata; exactly that many bytes are
        // consumed for each value.
        int length = column.length;

        // If we have sufficient bytes available in the input buffer, then look
        // get the numeric value directly otherwise read them via the slower
        // generic read mechanism in the stream class.
        if(buffer.getAvailable() >= length)
        {
            // The whole field is in the receive buffer, so it is decoded in place and then
            // consumed, leaving the buffer at the next field.
            BigDecimal val = session.datatypeIndexer.toBigDecimal(buffer.getBuffer(),
                                       buffer.getOffset(), length, column.scale);
            buffer.consume(length);
            return val;
        }
        else
        {
            // Read the value into our buffer.
            if(scratchBuffer.length < length)
            {
                // The scratch buffer only grows, and it is shared with readString.
                scratchBuffer = new byte[length];
            }

            buffer.readBytes(scratchBuffer, 0, length);
            return session.datatypeIndexer.toBigDecimal(scratchBuffer, 0, length, column.scale);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public final void writeBigDecimal(DrdaRequest request,
                            DrdaWriter writer,
                            ColumnDescriptor column, BigDecimal val)
                    throws SQLException, DrdaException
    {
        // The column's precision and scale, not the value's, shape the encoded bytes.
        writer.writeBytes(session.datatypeIndexer.encodeDecimal(val, column.precision, column.scale));
    }


    /**
     * @inheritDoc
     */
    @Override
    public final String readString(DrdaBuffer buffer, ColumnDescriptor column)
                        throws SQLException, DrdaException
    {
        int length = column.length;

        // If we have sufficient bytes available in the input buffer, then look
        // get the numeric value directly otherwise read them via the slower
        // generic read mechanism in the stream class.
        if(buffer.getAvailable() >= length)
        {
            // Uses the same two paths as readBigDecimal but produces decimal text.
            String val = session.datatypeIndexer.toDecimalString(buffer.getBuffer(),
                                       buffer.getOffset(), length,
                                       column.scale);
            buffer.consume(length);
            return val;
        }
        else
        {
            // Read the value into our buffer.
            if(scratchBuffer.length < length)
            {
                scratchBuffer = new byte[length];
            }

            buffer.readBytes(scratchBuffer, 0, length);
            return session.datatypeIndexer.toDecimalString(scratchBuffer, 0, length, column.scale);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public final void writeString(DrdaRequest request, DrdaWriter writer,
                            ColumnDescriptor column, String val)
                    throws SQLException, DrdaException
    {
        // new BigDecimal(String) throws NumberFormatException for text such as "abc" and
        // NullPointerException for null; neither is converted here.
        writeBigDecimal(request, writer, column, new BigDecimal(val));
    }


    /**
     * @inheritDoc
     */
    @Override
    public final void writeNullIndicator(DrdaRequest request,
                                 ColumnDescriptor column,
                                 byte[] indicator, int offset)
                    throws DrdaException, SQLException
    {
        // Precision and scale come from the two bytes at offset; precision 9 and scale 2 give a
        // field length of 5 bytes. setMetadata is called on column.dataType. layoutKnown then lets
        // writeDescriptor keep this layout for non-local requests.
        int precision = indicator[offset];
        int scale = indicator[offset + 1];

        // Work out the field length from the precision.
        int fieldLength = (precision / 2) + 1;

        // Set the layout for the column.
        column.dataType.setMetadata(column, fieldLength, precision, scale, 0);

        // Mark the column layout as known.
        column.layoutKnown = true;
    }


    /**
     * @inheritDoc
     */
    @Override
    public final boolean writeDescriptor(DrdaRequest request,
                                ColumnDescriptor column,
                                DataValue value,
                                byte[] indicator, int offset, boolean escape)
                throws DrdaException, SQLException
    {
        // Default precision used if the value does not give one.
        int precision = 15;
        
        // The length passed to setMetadata below is always 0, and setMetadata ignores it.
        int length = 0;
        
        int scale = 5;
        boolean asExtended = false;

        // If the layout is already known (and the request is not local) we
        // just write the existing descriptor.
        if(column.layoutKnown && !request.isLocal)
        {
            // A known layout on a non-local request keeps the column's precision and scale as they
            // are.
            asExtended = false;
        }
        else
        {
            // Get the actual value and its precision if the incoming value is
            // not a null.
            if(value != null && !value.isNull())
            {
                // Precision is the digit count of the formatted value. For -123.45 the text has 7
                // characters; removing the sign and the point leaves precision 5 with scale 2. A
                // negative scale, such as the -2 of 1.2E+3, is clamped to 0. More than 31 digits
                // asks for the extended form.
                if (value.isCompatibleType(8)) 
                {
                    BigDecimal decimal = ((BaseData) value).getBigDecimal();
                    String unscaledValue = JvmVersion.getVersion() >= 1.5? DrdaConstants.formatDecimal(decimal):decimal.toString();
                    scale = decimal.scale();
                    if(scale < 0)
                    {
                        scale = 0;
                    }
                    precision = unscaledValue.length();
                    boolean negative = decimal.signum() == -1;
                    if(negative) precision--;
                    if(scale > 0) precision--;
                    if(precision > 31) asExtended = true;
                }
                else if (value.isCompatibleType(7)) 
                {
                    // Finite doubles keep the default precision 15 and scale 5; only infinities
                    // and the NaN bit pattern tested here ask for the extended form.
                    double doubleValue = ((DoubleData) value).getDouble();
                    // Infinite values and NaN (canonical NaN bits) cannot be
                    // held as a decimal.
                    if (doubleValue == Double.POSITIVE_INFINITY || doubleValue == Double.NEGATIVE_INFINITY
                            || Double.doubleToLongBits(doubleValue) == 9221120237041090560L)
                    {
                        asExtended = true;
                    }
                }
                else if (value.isCompatibleType(6))
                {
                    // Floats follow the same rule as doubles, with the NaN test done on float
                    // bits.
                    float floatValue = ((FloatData) value).getFloat();
                    if (floatValue == Float.POSITIVE_INFINITY || floatValue == Float.NEGATIVE_INFINITY
                            || Float.floatToIntBits(floatValue) == 2143289344)
                    {
                        asExtended = true;
                    }
                }
            }

            // Now set the descriptor.
            setMetadata(column, length, precision, scale, 0);

            // If we need to escape to the extended format then try to get the
            // DRDA COLDESC type for the extended form.
            if(escape && asExtended)
            {
                // An extended value leaves DECIMAL entirely. With DECFLOAT support the column
                // becomes type 187 with length 16, otherwise type 11 with length 8, and that type
                // writes the descriptor. Returning true tells the caller column.dataType has
                // changed. When escape is false, asExtended has no effect and the DECIMAL
                // descriptor below is written.
                if(session.supportsDecfloat)
                {
                    column.dataType = request.connectionState.getDataType(187);
                    column.dataType.setMetadata(column, 16, 0,0,0);
                    column.dataType.writeDescriptor(request, column, value, indicator, offset, escape);
                }
                else
                {
                    column.dataType = request.connectionState.getDataType(11);
                    column.dataType.setMetadata(column, 8, 0,0,0);
                    column.dataType.writeDescriptor(request, column, value, indicator, offset, escape);
                }
                return true;
            }
        }

        // If we haven't escaped to another DRDA type then just write our type.
        indicator[offset] = (byte)(column.dataType.typeCode + (((noNullIndicator ||
                !column.nullable) ? 0 : 1)));
        // Precision and scale take one byte each after the type code, which is raised by one for a
        // nullable column when noNullIndicator is off. A nullable column of this type with default
        // precision and scale gives 15, 15, 5.
        indicator[offset + 1] = (byte)column.precision;
        indicator[offset + 2] = (byte)column.scale;

        // false means this type wrote its own descriptor.
        return false;
    }



}
