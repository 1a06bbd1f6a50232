/*
 * Holds one character large-object value in a CharLobBuffer and serves it as a reader, an ASCII
 * stream, a string or a Clob. It can also parse the trimmed text into a number, a boolean, a date
 * or a time. readValue and copyFrom fill the buffer, and writeValue sends the null flag and then
 * the characters, in the order readValue expects. The storageOpen flag works with the buffer's
 * usage count: getObject and getClob open the buffer before handing it out, and resetStorage drops
 * the reference while other users remain, so the next fill gets a new buffer.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.ByteEncoding;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.ReaderInputStream;

public abstract class AbstractClobData extends BaseData
{
    /**
     * Taken from the connection; a value of -1 makes readValue use a 2048-character buffer.
     */
    protected final int      cacheSize;
    /**
     * The largest size of scratch array that getString keeps between calls.
     */
    private final int        maxBufferChars   = 65536;
    private final char[]     emptyChars       = new char[0];

    protected boolean        wrapStreams      = true;
    protected CharLobBuffer  charLob;
    /**
     * Scratch array reused by getString; it starts empty and grows to the longest value read so
     * far.
     */
    private char[]           buffer           = emptyChars;
    /**
     * True while this object holds its own open on charLob. readValue sets it, and
     * releaseResources or resetStorage clears it.
     */
    protected boolean        storageOpen;

    protected AbstractClobData(BaseConnection connection, int type)
    {
        this.connection = connection;
        this.type = type;
        this.cacheSize = connection.getLongDataCacheSize();
    }

    @Override
    public boolean isCharacterData()
    {
        return true;
    }

    @Override
    public void setNull(int x) throws SQLException
    {
        this.isNull = true;
        this.hasBindValues = false;
        this.bindValues = null;
    }

    @Override
    public void markNull()
    {
        this.isNull = true;
        this.hasBindValues = false;
        this.bindValues = null;
    }

    @Override
    public void copyFrom(BaseData data) throws SQLException
    {
        super.copyFrom(data);
        if (!this.isNull)
        {
            // The buffer is detached only when its usage count exceeds this object's own open,
            // that is, more than 1 when storageOpen is set and more than 0 otherwise.
            if (this.charLob != null && this.charLob.getUsageCount() > (storageOpen ? 1 : 0))
                resetStorage();
            // A copied value gets a buffer sized Integer.MAX_VALUE, while a kept buffer is emptied
            // before the source's characters are written into it from position 0.
            if (this.charLob == null)
            {
                this.charLob = new CharLobBuffer(Integer.MAX_VALUE, connection.getExceptions());
            }
            else
            {
                this.charLob.truncate(0);
            }
            this.charLob.write(0L, data.getCharacterStream(-1, connection, connection.getExceptions()));
        }
    }

    @Override
    public Reader getCharacterStream(int resultSetOffset, BaseConnection connection, BaseExceptions exceptions,
            boolean forHttpTransport) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        try
        {
            int retLen = -1;
            Reader reader = charLob.getReader();
            if (this.wrapStreams)
            {
                // An existing LimitedReader is used as it is rather than wrapped again. Example:
                // resultSetOffset 100 limits the reader to 50 characters.
                if (!(reader instanceof LimitedReader))
                    reader = new LimitedReader(reader, retLen, connection, exceptions);
                if (resultSetOffset != -1)
                {
                    // Dividing by 2 because resultSetOffset counts bytes, two per character.
                    ((LimitedReader) reader).limit = resultSetOffset / 2;
                }
            }
            return reader;
        }
        catch (Exception x)
        {
            if (x instanceof SQLException)
                throw (SQLException) x;
            throw exceptions.createException(6024);
        }
    }

    @Override
    public InputStream getAsciiStream(int resultSetOffset, BaseConnection connection, BaseExceptions exceptions,
            boolean forHttpTransport) throws SQLException
    {
        if (isNull)
            return null;

        // The limit on the ASCII stream is counted in bytes as given, without the halving used for
        // the character reader.
        InputStream stream = new ReaderInputStream(charLob.getReader());
        if (stream != null)
        {
            if (!(stream instanceof BinaryStream))
                stream = new BinaryStream(stream, -1, connection, exceptions);
            if (resultSetOffset != -1)
                ((BinaryStream) stream).maxLength = resultSetOffset;
        }
        return stream;
    }

    @Override
    public String getString(int resultSetOffset, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        try
        {
            long length = charLob.getLength();
            // Example: a 10-character value read with resultSetOffset 4 gives a 4-character
            // string, while -1 keeps all 10 characters.
            if (resultSetOffset != -1 && length > resultSetOffset)
                length = resultSetOffset;
            // A length of Integer.MAX_VALUE or more cannot be held in a char array and fails with
            // exception 6024.
            if (length >= Integer.MAX_VALUE)
                throw exceptions.createException(6024);
            // The scratch array grows only when it is too short, so a smaller value reuses a
            // larger array and only the first length characters form the result.
            if (buffer.length < length)
                buffer = new char[(int) length];
            // An empty value skips the read and yields an empty string.
            if (length != 0)
                charLob.read(buffer, 0, 1, buffer.length);
            String s = new String(buffer, 0, (int) length);
            // Example: after a 100000-character value the array is set back to the empty one,
            // while a 1000-character array is kept for the next call.
            if (buffer.length > maxBufferChars)
                buffer = emptyChars;
            return s;
        }
        catch (Exception x)
        {
            if (x instanceof SQLException)
                throw (SQLException) x;
            throw exceptions.createException(6024);
        }
    }

    @Override
    public Object getObject() throws SQLException
    {
        if (isNull)
            return null;

        // The buffer is opened before the caller receives it, and storageOpen does not track this
        // open.
        charLob.open();
        return charLob;
    }

    @Override
    public Clob getClob(BaseConnection connection, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            // ClobImpl is given this same buffer after it has been opened.
            charLob.open();
            return new ClobImpl(charLob, connection, exceptions);
        }
        catch (Exception x)
        {
            if (x instanceof SQLException)
                throw (SQLException) x;
            throw exceptions.createException(6024);
        }
    }

    @Override
    public void writeValue(DataWriter os) throws SQLException
    {
        os.writeBoolean(this.isNull);
        if (!this.isNull)
            os.writeCharacterStream(charLob.getReader());
    }

    @Override
    public void readValue(DataReader reader) throws SQLException
    {
        // The previous value's storage is closed or detached first, so a buffer still held by a
        // Clob or a getObject caller is not refilled.
        resetStorage();

        this.isNull = reader.readBoolean();
        if (!this.isNull)
        {
            Reader r = reader.readCharacterStream();
            // A new buffer is sized from cacheSize and a kept one is reopened; in both cases
            // storageOpen records that this object now holds an open.
            if (this.charLob == null)
            {
                int buffSize = cacheSize == -1 ? 2048 : cacheSize;
                this.charLob = new CharLobBuffer(buffSize, connection.getExceptions());
            }
            else
            {
                this.charLob.open();
            }
            this.storageOpen = true;
            this.charLob.load(r);
        }
        // Pending bind values are discarded because the value just read replaces them.
        this.hasBindValues = false;
        this.bindValues = null;
    }

    @Override
    public boolean supportsStreaming()
    {
        return true;
    }

    @Override
    public void setWrapStreams(boolean value)
    {
        this.wrapStreams = value;
    }

    //
    // Conversions of the character value to other types.
    //

    @Override
    public byte getByte(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
        {
            return 0;
        }
        try
        {
            // Each conversion below parses the trimmed text, so surrounding spaces are allowed. A
            // parse failure, such as "12a" here, surfaces as exception 6024, and a null value
            // gives 0, false or null.
            String s = getString(-1, exceptions).trim();
            return Byte.parseByte(s);
        }
        catch (Exception x)
        {
            if (x instanceof SQLException)
                throw (SQLException) x;
            throw exceptions.createException(6024);
        }
    }

    @Override
    public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        try
        {
            String s = getString(-1, exceptions);
            return new BigDecimal(s.trim());
        }
        catch (Exception x)
        {
            if (x instanceof SQLException)
                throw (SQLException) x;
            throw exceptions.createException(6024);
        }
    }

    @Override
    public boolean getBoolean(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return false;
        try
        {
            String s = getString(-1, exceptions).trim();
            // Only true, 1, false and 0 are accepted, in any case: " TRUE " gives true, while
            // "yes" fails with exception 6024.
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("1"))
                return true;
            if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("0"))
                return false;
            throw exceptions.createException(6024);
        }
        catch (Exception x)
        {
            if (x instanceof SQLException)
                throw (SQLException) x;
            throw exceptions.createException(6024);
        }
    }

    @Override
    public byte[] getBytes(int resultSetOffset, ByteEncoding encoding, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        try
        {
            // The whole text is encoded first and only then cut. Example: with an encoding of one
            // byte per character, "abcdef" with resultSetOffset 4 gives the bytes of "abcd".
            String s = getString(-1, exceptions);
            byte[] bytes = getBytes(s, encoding, exceptions);
            if (resultSetOffset != -1 && bytes.length > resultSetOffset)
            {
                byte[] b2 = new byte[resultSetOffset];
                System.arraycopy(bytes, 0, b2, 0, resultSetOffset);
                bytes = b2;
            }
            return bytes;
        }
        catch (Exception x)
        {
            if (x instanceof SQLException)
                throw (SQLException) x;
            throw exceptions.createException(6024);
        }
    }

    @Override
    public Date getDate(int resultSetOffset, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            String s = getString(-1, exceptions).trim();
            // Date.valueOf needs the yyyy-[m]m-[d]d form, and any other text becomes exception
            // 6024.
            return Date.valueOf(s);
        }
        catch (Exception x)
        {
            if (x instanceof SQLException)
                throw (SQLException) x;
            throw exceptions.createException(6024);
        }
    }

    @Override
    public Time getTime(int resultSetOffset, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            String s = getString(-1, exceptions).trim();
            // Time.valueOf needs the hh:mm:ss form, and any other text becomes exception 6024.
            return Time.valueOf(s);
        }
        catch (Exception x)
        {
            if (x instanceof SQLException)
                throw (SQLException) x;
            throw exceptions.createException(6024);
        }
    }

    @Override
    public DateTimeValue getDateTime(int resultSetOffset, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            String s = getString(-1, exceptions).trim();
            // Parsing is left to DateTimeValue.parse, and resultSetOffset has no effect on the
            // result.
            return DateTimeValue.parse(s);
        }
        catch (Exception x)
        {
            if (x instanceof SQLException)
                throw (SQLException) x;
            throw exceptions.createException(6024);
        }
    }

    @Override
    public short getShort(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
        {
            return 0;
        }
        try
        {
            String s = getString(-1, exceptions).trim();
            return Short.parseShort(s);
        }
        catch (Exception x)
        {
            if (x instanceof SQLException)
                throw (SQLException) x;
            throw exceptions.createException(6024);
        }
    }

    @Override
    public int getInt(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
        {
            return 0;
        }
        try
        {
            String s = getString(-1, exceptions).trim();
            return Integer.parseInt(s);
        }
        catch (Exception x)
        {
            if (x instanceof SQLException)
                throw (SQLException) x;
            throw exceptions.createException(6024);
        }
    }

    @Override
    public long getLong(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
        {
            return 0L;
        }
        try
        {
            String s = getString(-1, exceptions).trim();
            return Long.parseLong(s);
        }
        catch (Exception x)
        {
            if (x instanceof SQLException)
                throw (SQLException) x;
            throw exceptions.createException(6024);
        }
    }

    @Override
    public float getFloat(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
        {
            return 0F;
        }
        try
        {
            String s = getString(-1, exceptions).trim();
            // After trimming, Float.valueOf also accepts forms such as "1.5e3".
            return Float.valueOf(s).floatValue();
        }
        catch (Exception x)
        {
            if (x instanceof SQLException)
                throw (SQLException) x;
            throw exceptions.createException(6024);
        }
    }

    @Override
    public double getDouble(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
        {
            return 0.0;
        }
        try
        {
            String s = getString(-1, exceptions).trim();
            return Double.valueOf(s).doubleValue();
        }
        catch (Exception x)
        {
            if (x instanceof SQLException)
                throw (SQLException) x;
            throw exceptions.createException(6024);
        }
    }

    //
    // Resource
    //

    public void releaseResources() throws SQLException
    {
        // Closes only the open taken by readValue; the opens made by getObject or getClob are not
        // closed here.
        if (storageOpen)
        {
            charLob.close();
            storageOpen = false;
        }
    }

    public void close() throws IOException
    {
    }

    protected void resetStorage() throws SQLException
    {
        // usageCount is read before closing. Example: with storageOpen set and a count of 2, the
        // buffer is closed and dropped, while with a count of 1 it is closed and kept for reuse.
        if (charLob != null)
        {
            int usageCount = charLob.getUsageCount();
            if (storageOpen)
            {
                charLob.close();
                storageOpen = false;
                if (usageCount > 1)
                    charLob = null;
            }
            else if (usageCount > 0)
                charLob = null;
        }
    }
}
