package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Abstract class used for fixed length data types.
 *
 * @see DrdaDataType
 */
public abstract class FixedLengthType extends DrdaDataType
{
    private static String footprint = "$Revision$";


    /**
     * Byte array containing a suitably sized buffer of null bytes we can write
     * to pad out a column in {@link #writeBytesChunked}. We just have it
     * here rather than allocating every time a data type object is created.
     */
    protected byte[] paddingBuffer = null;



    public FixedLengthType(DrdaConnection session, short drdaType,
                           int drdaTypeCode, String sqlAlias, int jdbcType)
    {
        super(session, drdaType, drdaTypeCode, sqlAlias, jdbcType);
        // Fixed length values always take fieldLength bytes on the wire, and are padded or skipped
        // as a whole.
        this.variableLength = false;
    }


    /**
     * Read a non-null value from the DRDA stream and discard it. The base
     * implementation skips the field length of bytes.
     *
     * @param buffer data buffer to read and discard the value from.
     * @param column column descriptor for the value.
     *
     * @throws DrdaException if malformed data is detected.
     * @throws SQLException if an I/O error reading the data occurs.
     */
    @Override
    public void skipValue(DrdaBuffer buffer,
                                    ColumnDescriptor column)
                throws DrdaException, SQLException
    {
        // Skips exactly fieldLength bytes, so the layout must be set before any value is skipped.
        buffer.skipBytes(column.length);
    }


    /**
     * Write the RDB column descriptor for this type into a command buffer.
     *
     * @param request write in relation to this request.
     * @param column column descriptor for the column to write the descriptor
     *        for.
     * @param value the value to describe; may be null.
     * @param buffer parameter data buffer to write into.
     * @param offset offset in parameter data to write the descriptor to.
     * @param asParameter <code>true</code> if the descriptor may be written
     *        in escaped form.
     *
     * @return a {@code boolean} indicating whether the column descriptor was
     *         written in escaped form. By default this is <code>false</code>.
     */
    @Override
    public boolean writeDescriptor(DrdaRequest request, ColumnDescriptor column,
                                DataValue value,
                                byte[] buffer, int offset, boolean asParameter)
                throws DrdaException, SQLException
    {
        // Write the descriptor.
        buffer[offset] = (byte)(column.dataType.typeCode +
                            ((noNullIndicator || !column.nullable) ? 0 : 1));
        buffer[offset + 1] = 0;
        // Only the low eight bits of fieldLength are written, so the field must stay within 0 to
        // 255 bytes.
        buffer[offset + 2] = (byte)column.length;
        return false;
    }


    /**
     * @param request write in relation to this request.
     * @param writer the writer to write this value into.
     * @param column column descriptor for the column to write.
     * @param val the buffer with the value to write.
     * @param offset offset in the buffer to write the value.
     * @param length number of bytes to write into the output data.
     *
     * @throws SQLException if a {@code SQLException} occurred.
     * @throws DrdaException if an underlying {@code DrdaException}
     *          occurred.
     */
    @Override
    public void writeBytesChunked(DrdaRequest request,
                            DrdaWriter writer,
                            ColumnDescriptor column, byte[] val, int offset, int length)
                throws DrdaException, SQLException
    {
        // Check whether the passed in length is larger than the field we've
        // been sent. If it is we need to throw an error.
        if(length > column.length)
        {
            // Checked before anything is written, so an oversized value leaves nothing partial in
            // the writer.
            throw createTruncationException();
        }

        // Write the buffer value.
        writer.writeRaw(val, offset, length);

        // And finally, we can calculate how much padding we have. If it is less
        // than or equal to zero then we're done. If it is greater than zero we
        // add an equivalent length of nulls.
        int remaining = column.length - length;
        // Remaining can reach fieldLength for an empty value, so the padding buffer must be at
        // least that long.
        if(remaining > 0)
        {
            // Ensure we have the buffer. If not, allocate it.
            if(paddingBuffer == null)
            {
                // Allocated once per instance and never written to, so it stays all zero bytes.
                allocatePadding();
            }
            writer.writeRaw(paddingBuffer, 0, remaining);
        }
    }


    /**
     * @inheritDoc
     */
    @Override
    public void writeStream(DrdaRequest request, DrdaWriter writer,
                            ColumnDescriptor column, InputStream stream)
                throws SQLException, DrdaException
    {
        // The stream is read straight into the writer's buffer until the field overflows or the
        // stream ends. Whatever is read is the value, and the rest of the field is zero-padded.
        try
        {
            // Make sure we have space for the column. We allocate room for one
            // more byte as this makes it easier to check whether we have
            // finished writing the data.
            writer.ensureCapacity(column.length + 1);

            // Try and mark the input stream. If this succeeds, set the read
            // ahead limit very high.
            if(stream.markSupported()) stream.mark(Integer.MAX_VALUE);

            // Read the data into the buffer data.
            int byteCount = 0;
            int readCount;
            while(byteCount <= column.length
                    && (readCount = stream.read(writer.buffer, writer.position + byteCount,
                            column.length + 1 - byteCount)) != -1)
            {
                byteCount += readCount;
            }

            // Check for truncation.
            if(byteCount > column.length)
            {
                // Asking for one byte more than the field detects overflow: with fieldLength 8, a
                // read of 9 bytes means the stream is too long. The extra byte is never kept,
                // because bufferOffset has not moved yet.
                throw createTruncationException();
            }

            // Update the buffer and bytes count.
            writer.position += byteCount;
            // The data bypassed writeRaw, so both the offset and the byte count are advanced here.
            writer.dataLength += byteCount;

            // Pad this fixed length type.
            int paddingLength = column.length - byteCount;
            if(paddingLength > 0)
            {
                // Ensure we have the buffer. If not, allocate it.
                if(paddingBuffer == null)
                {
                    allocatePadding();
                }
                writer.writeRaw(paddingBuffer, 0, paddingLength);
            }
        }
        catch(IOException ioe)
        {
            // Translate to SQLException and throw.
            throw session.implConn.exceptions.wrapException(ioe);
        }
    }


    /**
     * Allocate a padding buffer.
     */
    protected void allocatePadding()
    {
        // Sized by maxLength. Java fills new arrays with zeros.
        paddingBuffer = new byte[maxLength];
    }

}
