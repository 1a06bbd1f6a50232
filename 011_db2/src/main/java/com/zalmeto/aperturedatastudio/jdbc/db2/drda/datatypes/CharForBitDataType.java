/*
 * Reads and writes fixed-length CHAR FOR BIT DATA values over DRDA. Values are treated as text
 * when the session supplies a codec for the type, and as raw bytes when it does not. The
 * constructor picks the codecs and that mode once. Each write path sends exactly cd.sqlType bytes:
 * longer values are rejected, and the rest is filled from a padding buffer built on first need.
 * Primitive writers either pack the value into a shared scratch buffer and go through writeBytes,
 * or turn it into text and go through writeString, while writeDescriptor decides whether a
 * parameter can keep this type.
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
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

/**
   The CHAR FOR BIT DATA datatype; values are character data when a session
   codec is set and binary data otherwise.
*/
public class CharForBitDataType extends FixedLengthType
{
    private static String footprint = "$Revision$";
    private int fixedLength; // the byte length of the values; DrdaDataType.fixedLength is only a flag

    /**
     * Sets the default length to 254 bytes and takes both codecs from the session. A null input
     * codec makes the type binary; otherwise the reported JDBC type becomes CHAR. Binary mode is
     * judged by the input codec, while the write methods test the output codec.
     */
    public CharForBitDataType(DrdaConnection connection )
    {
	super(connection, (short) 0x26, 0x1c4, "CHAR FOR BIT DATA", Types.BINARY);
	lengthPrefixed = false;
	fixedLength = 0xFE;
        defaultLength = fixedLength;

        defaultInputCodec = session.defaultSbcsConverter;
        inputCodec = session.charSetFor65535Converter;
        defaultOutputCodec = session.defaultSbcsConverter;
        outputCodec = session.charSetFor65535Converter;
        binary = (inputCodec == null);
        if( !binary)
            typeId = Types.CHAR;
        byteBuffer = new byte[8];
    }

    /**
     * Scratch characters for DoubleFormatter, grown to 32 characters on first use in writeDouble
     * and then kept.
     */
    private char[] charBuffer = DrdaConstants.blankChars;
    /**
     * Scratch bytes for the binary form of primitives; 8 bytes holds the widest one, a long or
     * double.
     */
    private byte[] byteBuffer;




    /**
     * Builds fixedLength encoded blanks, using the output codec or else the session's single-byte
     * default. If encoding throws, it falls back to 0x20 bytes. Writers copy only the first delta
     * bytes from it.
     */
    @Override
	protected void allocatePadding()
    {
            try {
                    CharConverter codec = outputCodec;
                    if (codec == null) codec = session.defaultSbcsConverter;
                    char[] c = new char[fixedLength]; Arrays.fill(c, ' ');
                    paddingBuffer = codec.encode(c, 0, fixedLength);
            }
            catch(Exception e)
            {
                    paddingBuffer = new byte[fixedLength]; Arrays.fill(paddingBuffer, (byte) 0x20);
            }
    }


    /**
       Sets the metadata associated with this data type.
    */
    @Override
    public final void setMetadata(ColumnDescriptor cd, int sqlType, int precision, int scale,long lobLength)
    {
        // cd.sqlType serves as the column's byte length throughout this class. The precision and
        // scale arguments are ignored, and display size is twice the length, so 10 bytes gives 20.
        cd.sqlType = sqlType;
        cd.precision = sqlType;
        cd.precisionRadix = 0;
        cd.scale = 0;
        cd.displaySize = sqlType << 1;
    }

    /**
     * Chooses the value holder by the same test as the binary flag: binary data without an input
     * codec, character data with one.
     */
    @Override
    public DataValue createValue(ColumnDescriptor cd)
    {
        if (inputCodec == null)
            return new BinaryData(session.implConn.connection, cd.sqlType);
        else
            return new CharacterData(session.implConn.connection, cd.sqlType);
    }

    @Override
    public final int readBytes(DrdaBuffer b, ColumnDescriptor cd, byte[] bytes, int off, int max)
	throws DrdaException, SQLException
    {
        // Reads the full cd.sqlType bytes whatever max is, since the value occupies its whole
        // fixed width.
        return b.readBytes(bytes, off, cd.sqlType);
    }

    @Override
    public final void writeBytes(DrdaRequest request, DrdaWriter w, ColumnDescriptor cd, byte[] bytes, int offset, int length)
	throws DrdaException, SQLException
    {
	// Oversized input is rejected before anything is written; otherwise the remainder is padded.
	// For a 10-byte column and 4 input bytes, 4 raw bytes are followed by 6 padding bytes.
	if (length > cd.sqlType)
            throw createTruncationException();
        w.writeRaw(bytes, offset, length);
        int delta = cd.sqlType - length;
        if( delta > 0)
        {
                if( paddingBuffer == null) allocatePadding();
                w.writeRaw(paddingBuffer, 0, delta);
        }
    }

    @Override
    public final int readChars(DrdaBuffer from, ColumnDescriptor to, char[] chars, int off, int expected)
	throws DrdaException, SQLException
    {
        // Decodes the column's full sqlType bytes with the column's own converter.
        return from.readChars(chars, off, to.sqlType, to.converter);
    }

    @Override
    public final void writeChars(DrdaRequest request, DrdaWriter w, ColumnDescriptor to, char[] chars, int offset, int length)
	throws DrdaException, SQLException
    {
        // The encoded size is only known after conversion, so the length check follows the write.
        // For a 10-byte column, text encoding to 12 bytes throws truncation, while 7 bytes gets 3
        // padding bytes.
        int dbytes = w.writeConverted(chars, offset, length, outputCodec);
        int delta = to.sqlType - dbytes;
        if (delta < 0)
            throw createTruncationException();
        if( delta > 0)
        {
                if( paddingBuffer == null) allocatePadding();
                w.writeRaw(paddingBuffer, 0, delta);
        }
    }

    @Override
    public final String readString(DrdaBuffer b, ColumnDescriptor cd) throws SQLException, DrdaException
    {
        // Text reads need a column converter; without one the type is byte-only.
        if (cd.converter == null)
            throw cd.dataType.createByteUnsupportedException();
        return b.readStringWithConverter(cd.sqlType, cd.converter);
    }

    @Override
    public final void writeString(DrdaRequest request, DrdaWriter w, ColumnDescriptor cd,  String s)
	throws SQLException, DrdaException
    {
        // Refuses outright in binary mode, which every textual branch of the primitive writers
        // below depends on.
        if (outputCodec == null)
            throw cd.dataType.createByteUnsupportedException();
        int dbytes = w.writeConverted(s, outputCodec);
        int delta = cd.sqlType - dbytes;
        if (delta < 0)
            throw createTruncationException();
        if( delta > 0)
        {
                if( paddingBuffer == null) allocatePadding();
                w.writeRaw(paddingBuffer, 0, delta);
        }
    }

    @Override
    public final void writeBoolean(DrdaRequest request, DrdaWriter w, ColumnDescriptor cd,  boolean b)
	throws SQLException, DrdaException
    {
        // Binary mode sends a single byte, 1 or 0. In text mode, columns under 5 bytes get "t" or
        // "f" because "false" has five characters; a 4-byte column receives "f" plus three padding
        // bytes.
        if (outputCodec == null)
        {
            byteBuffer[0] = (byte) (b ? 1 : 0);
            writeBytes(request, w, cd, byteBuffer,0, 1);
        }
        else if( cd.sqlType < 5)
            writeString(request, w, cd, b ? "t" : "f");
        else
            writeString(request, w, cd, Boolean.toString(b));
    }

    @Override
    public final void writeByte(DrdaRequest request, DrdaWriter w, ColumnDescriptor cd,  byte b)
	throws SQLException, DrdaException
    {
        if (outputCodec == null)
        {
            byteBuffer[0] = b;
            writeBytes(request, w, cd, byteBuffer,0, 1);
        }
        else
            writeString(request, w, cd, Byte.toString(b));
    }

    @Override
    public final void writeShort(DrdaRequest request, DrdaWriter w, ColumnDescriptor cd,  short value)
	throws SQLException, DrdaException
    {
        if (outputCodec == null)
        {
            // The count returned by the inherited packer decides how many bytes are sent. The
            // column must be at least that wide, or writeBytes throws truncation.
            int px = writeShort(value, byteBuffer, 0, 2);
            writeBytes(request, w, cd, byteBuffer,0, px);
        }
        else
            writeString(request, w, cd, Short.toString(value));
    }

    @Override
    public final void writeInt(DrdaRequest request, DrdaWriter w, ColumnDescriptor cd,  int value)
        throws SQLException, DrdaException
    {
        if (outputCodec == null)
        {
            int px = writeInt(value, byteBuffer, 0, 4);
            writeBytes(request, w, cd, byteBuffer,0, px);
        }
        else
            writeString(request, w, cd, Integer.toString(value));
    }

    @Override
    public final void writeLong(DrdaRequest request, DrdaWriter w, ColumnDescriptor cd,  long value)
	throws SQLException, DrdaException
    {
        if (outputCodec == null)
        {
            int px = writeLong(value, byteBuffer, 0, 8);
            writeBytes(request, w, cd, byteBuffer,0, px);
        }
        else
            writeString(request, w, cd, Long.toString(value));
    }

    @Override
    public final void writeFloat(DrdaRequest request, DrdaWriter w, ColumnDescriptor cd,  float value)
	throws SQLException, DrdaException
    {
        if (outputCodec == null)
        {
            int px = writeFloat(value, byteBuffer, 0, 4);
            writeBytes(request, w, cd, byteBuffer,0, px);
        }
        else
            writeString(request, w, cd, Float.toString(value));
    }

    @Override
    public final void writeDouble(DrdaRequest request, DrdaWriter w, ColumnDescriptor cd,  double value)
	throws SQLException, DrdaException
    {
        // Text mode uses Double.toString when the connection asks for string doubles, and
        // DoubleFormatter with the shared char buffer otherwise.
        if (outputCodec == null)
        {
            int px = writeDouble(value, byteBuffer, 0, 8);
            writeBytes(request, w, cd, byteBuffer,0, px);
        }
        else if (session.implConn.connection.useStringDoubles())
            writeString(request, w, cd, Double.toString(value));
	else
        {
            if( charBuffer.length < 32) charBuffer = new char[32];
            writeString(request, w, cd, DoubleFormatter.format(value, charBuffer));
        }
    }

    @Override
    public final void writeBigDecimal(DrdaRequest request, DrdaWriter w, ColumnDescriptor cd,  BigDecimal value)
	throws SQLException, DrdaException
    {
        // Always takes the text path, so in binary mode writeString raises the byte-unsupported
        // exception.
        writeString(request, w, cd, value.toString());
    }

    /**
       Writes the descriptor for a parameter of this type. When the value does
       not fit the fixed length, the descriptor of another type is written
       instead and true is returned.
    */
    @Override
    public final boolean writeDescriptor
	(DrdaRequest request, ColumnDescriptor cd, DataValue src, byte[] buffer, int off, boolean overRide)
	throws DrdaException, SQLException
    {
        // Becomes nonzero when the parameter cannot be sent with this fixed-length descriptor.
        int redescribe = 0;
        if (overRide)
        {
            // Without overRide the fixed descriptor is written as is. With it, the session can
            // force a variable-length description for every value.
            if (session.alwaysVariableLength)
                redescribe = 1;
            else if (src != null && !src.isNull())
            {
                int length = src.getStreamLength();
                // A stream length of -1 means the length is not yet known.
                if (length == -1)
                {
                    // A resettable stream may be sent as data type 201 when the session allows it
                    // and the request is not a WriteExecuteCommand. The descriptor is then rebuilt
                    // with that type's default length, and true tells the caller the type changed.
                    if (session.sendStreamAsBlob && src.canReset() && !(request instanceof WriteExecuteCommand))
                    {
                        cd.dataType = request.connectionState.getDataType(201);
                        cd.dataType.setMetadata(cd, cd.dataType.defaultLength, 0, 0, length);
                        cd.dataType.writeDescriptor(request, cd, src, buffer, off, overRide);
                        return true;
                    }
                    // Otherwise the value is converted with the output codec to learn its encoded
                    // length.
                    length = src.convertTo(outputCodec);
                }
                // Empty values and values longer than the column cannot use the fixed form; for
                // example, 12 bytes for a 10-byte column. Absent or SQL NULL values are
                // redescribed too.
                if (length < 1 || length > cd.sqlType)
                    redescribe = 1;
            }
            else
                redescribe = 1;
        }
        if (redescribe != 0)
        {
            // Switches the column to data type 41, which writes its own descriptor.
            cd.dataType = request.connectionState.getDataType(41);
            cd.dataType.writeDescriptor(request, cd, src, buffer, off, overRide);
            return true;
        }
        // Writes three descriptor bytes. The first is the type code, plus one when the column is
        // nullable and null indicators are in use. The second is zero, and the third is the byte
        // length, so a 254-byte column stores 0xFE.
        buffer[off] = (byte) (cd.dataType.typeCode + (noNullIndicator || cd.nullable == false ? 0 : 1));
        buffer[off+1] = 0;
        buffer[off+2] = (byte) cd.sqlType;
        return false;
    }
}
