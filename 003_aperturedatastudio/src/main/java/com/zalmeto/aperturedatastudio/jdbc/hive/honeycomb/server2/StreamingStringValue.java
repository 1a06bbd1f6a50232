/*
 * Streams a text column from the row stream into a character accumulator, decoding bytes to
 * characters in 512-byte chunks so that no byte array of the full value is needed. readValue
 * checks the marker framing and may cut the value to the connection's maximum string size. It
 * records decoding or I/O failures in streamError instead of throwing, so reading goes on through
 * the closing markers. getString rethrows that stored error, and the date getters build on
 * getString. Copies made by copy() get their own scratch buffers but share the converter, decoder
 * and row source.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BufferOptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.CharAccumulator;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.CharacterStreamValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.CommandHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HoneycombStatement;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.ResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.TypedValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.ConversionException;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.DriverConfig;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.StreamingDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;

public class StreamingStringValue extends CharacterStreamValue implements TypedValue
{
    private static String footprint = "$Revision$";

    /**
     * Initial capacity for a new CharAccumulator; it is used only the first time, and later values
     * reopen the existing accumulator.
     */
    private int bufferSize = 2048;

    DriverConfig converter;

    /**
     * Taken from the connection's transport, so instances on one connection hold the same decoder
     * object; readValue resets it before each value.
     */
    StreamingDecoder decoder;

    ResponseHandler rowSource;

    /**
     * Both scratch buffers have this size, and each read and decode step handles at most this many
     * bytes or characters.
     */
    final static int chunkSize = 512;

    char[] charBuffer;

    byte[] byteBuffer;

    /**
     * The latest failure while reading the current value; it is cleared at the start of each
     * readValue and thrown by getString.
     */
    Exception streamError;

    private int maxStringSize;

    /**
     * Truncation to maxStringSize happens only when this limit is -1.
     */
    private int lengthLimit;


    public StreamingStringValue(HoneycombStatement stmt, BufferOptions option)
    {
        super(((HiveConnection) stmt.owner).connection, 160);
        this.converter = ((HiveConnection) stmt.owner).transport.converter;
        this.decoder = ((HiveConnection) stmt.owner).transport.decoder;
        this.rowSource = stmt.handler;
        this.byteBuffer = new byte[StreamingStringValue.chunkSize];
        this.charBuffer = new char[StreamingStringValue.chunkSize];
        this.maxStringSize = ((HiveConnection) stmt.owner).getMaxStringSize();
        this.lengthLimit = option.getLengthLimit();
    }


    public StreamingStringValue(HiveConnection connection, BufferOptions option)
    {
        super(connection.connection, 160);
        this.rowSource = connection.serverProtocol;
        this.decoder = connection.transport.decoder;
        this.byteBuffer = new byte[StreamingStringValue.chunkSize];
        this.charBuffer = new char[StreamingStringValue.chunkSize];
        this.maxStringSize = connection.getMaxStringSize();
        this.lengthLimit = option.getLengthLimit();
    }


    @Override
    public CommandHandler copy() throws SQLException
    {
        return new StreamingStringValue(this);
    }


    /**
     * Constructor for cloning.
     */
    public StreamingStringValue(StreamingStringValue source)
    {
        super(source.connection, source.type);
        this.converter = source.converter;
        this.decoder = source.decoder;
        this.rowSource = source.rowSource;
        this.byteBuffer = new byte[StreamingStringValue.chunkSize];
        this.charBuffer = new char[StreamingStringValue.chunkSize];
        this.decoder = source.decoder;
        this.maxStringSize = source.maxStringSize;
        this.lengthLimit = source.lengthLimit;
        // Any exception from copyFrom is ignored, so this constructor itself never throws.
        try
        {
            copyFrom(source);
        }
        catch (Exception ignore)
        {
        }
    }


    @Override
    public int getType()
    {
        return this.type;
    }


    @Override
    public int readValue(int col, boolean reading) throws SQLException
    {
        PacketReader in = this.rowSource.reader;
        int remaining;
        int count;

        // Reset so that an error from the previous row does not surface when this row is fetched.
        this.streamError = null;
        final byte code = in.readByte();
        if (12 == code)
        {
            final short alias = in.readShort();
            if (7 == alias)
            {
                final byte innerCode = in.readByte();
                if (11 == innerCode)
                {
                    this.isNull = false;
                    remaining = 2;
                    in.skipBytes(remaining);
                    remaining = count = in.readInt();
                    // Example: with lengthLimit -1, a declared length of 5000 and maxStringSize
                    // 4000, only 4000 bytes are streamed and remaining becomes 1000, which is
                    // skipped after decoding. In every other case the full count is streamed and
                    // nothing is skipped.
                    if (this.lengthLimit == -1 && count > this.maxStringSize)
                    {
                        remaining = count - this.maxStringSize;
                        count = this.maxStringSize;
                    }
                    else
                    {
                        remaining = 0;
                    }

                    try
                    {
                        // The accumulator is reused across rows: it is created once with
                        // bufferSize, reopened on later rows, and flagged as in use.
                        clearValue();
                        if (this.accumulator == null)
                        {
                            this.accumulator = new CharAccumulator(this.bufferSize,
                                this.connection.getExceptions());
                        }
                        else
                        {
                            this.accumulator.open();
                        }
                        this.accumulatorInUse = true;
                        // The stream is opened for count bytes, which is the possibly truncated
                        // length, so the cut-off tail is left for the skip after decoding.
                        InputStream streamIn = this.rowSource.getBinaryStream(count);
                        int read;
                        int chunk = 0;
                        decoder.reset();
                        final boolean finalChunk = false;
                        // Each pass reads up to 512 bytes and decodes them with finalChunk false.
                        // The converted characters are appended, and the final flush below emits
                        // anything the decoder still holds.
                        for (int chars = 0; -1 != (read = streamIn.read(
                                this.byteBuffer, chunk, StreamingStringValue.chunkSize));)
                        {
                            read += chunk;
                            // convert and append to the accumulator
                            try
                            {
                                int converted = this.decoder.decode(
                                /* input */this.byteBuffer, 0, read,
                                    /* output */this.charBuffer, 0,
                                    StreamingStringValue.chunkSize, finalChunk);
                                chars += converted;
                                this.accumulator.append(this.charBuffer, 0, converted);
                            }
                            catch (ConversionException e)
                            {
                                // keep reading; the error is reported when the value is fetched
                                this.streamError = e;
                            }
                        }

                        // flush the decoder
                        try
                        {
                            // An empty decode with the end flag set flushes what the decoder kept
                            // from the last chunk; its failure is recorded the same way.
                            int flushed = this.decoder.decode(
                            /* input */this.byteBuffer, 0, 0,
                                /* output */this.charBuffer, 0,
                                StreamingStringValue.chunkSize, true);
                            this.accumulator.append(this.charBuffer, 0, flushed);
                        }
                        catch (ConversionException e)
                        {
                            // keep reading; the error is reported when the value is fetched
                            this.streamError = e;
                        }
                    }
                    catch (IOException e)
                    {
                        this.streamError = e;
                    }

                    // skip any left over bytes
                    in.skipBytes(remaining);

                    remaining = in.readByte();
                    if (0 != remaining)
                    {
                        ((Server2Operation) this.rowSource).cleanup();
                        throw ((Server2Operation) this.rowSource).statement.transport.exceptions.createException(7001);
                    }
                }
                else if (0 == innerCode)
                {
                    this.isNull = true;
                }
                else
                {
                    ((Server2Operation) this.rowSource).cleanup();
                    throw ((Server2Operation) this.rowSource).statement.transport.exceptions.createException(7001);
                }
            }
            else
            {
                ((Server2Operation) this.rowSource).cleanup();
                throw ((Server2Operation) this.rowSource).statement.transport.exceptions.createException(7001);
            }
        }
        else
        {
            ((Server2Operation) this.rowSource).cleanup();
            throw ((Server2Operation) this.rowSource).statement.transport.exceptions.createException(7001);
        }

        // After the field a 0 byte must follow, and one more when reading is true. A framing
        // mismatch cleans up the operation and throws 7001 instead of being stored.
        remaining = in.readByte();
        if (0 != remaining)
        {
            ((Server2Operation) this.rowSource).cleanup();
            throw ((Server2Operation) this.rowSource).statement.transport.exceptions.createException(7001);
        }
        if (reading)
        {
            remaining = in.readByte();
            if (0 != remaining)
            {
                ((Server2Operation) this.rowSource).cleanup();
                throw ((Server2Operation) this.rowSource).statement.transport.exceptions.createException(7001);
            }
        }

        return 1;
    }


    @Override
    public String getString(int col, BaseExceptions exceptions) throws SQLException
    {
        if (this.streamError != null) throw this.connection.getExceptions().wrap(
            this.streamError);

        return super.getString(col, exceptions);
    }


    @Override
    public Date getDate(int col, BaseExceptions exceptions) throws SQLException
    {
        if (this.isNull) return null;
        try
        {
            return Date.valueOf(getString(-1, exceptions).trim().substring(0, 10));
        }
        catch (Exception e)
        {
            if (e instanceof SQLException) throw (SQLException) e;
            throw exceptions.createException(6024);
        }
    }


    @Override
    public DateTimeValue getDateTimeValue(int col, BaseExceptions exceptions) throws SQLException
    {
        if (this.isNull) return null;
        try
        {
            String asString = getString(-1, exceptions).trim();
            return DateTimeValue.parse(asString, this.connection);
        }
        catch (Exception e)
        {
            if (e instanceof SQLException) throw (SQLException) e;
            throw exceptions.createException(6024);
        }
    }


    @Override
    public Date getCalendarDate(int col, Calendar cal, BaseExceptions exceptions) throws SQLException
    {
        return applyCalendar(
            this.getDate(col, exceptions), cal, false);
    }
}
