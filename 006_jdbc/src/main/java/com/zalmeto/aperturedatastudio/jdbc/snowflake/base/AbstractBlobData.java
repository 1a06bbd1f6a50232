/*
 * Holds one binary large-object column value in a LobBuffer and serves it as a stream, a byte
 * array, a string or a Blob, with the isNull flag deciding whether any getter touches the buffer.
 * readValue fills the buffer from a DataReader, and writeValue writes the null flag and then the
 * bytes, so the two must keep the same order. The blobShared flag ties the getters to resource
 * handling: once getBlob passes the buffer to a Blob, readValue replaces that buffer unless it is
 * marked reusable, and releaseResources leaves its state alone.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.ByteEncoding;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.ConverterException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.LobBuffer;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.StreamUtils;

public abstract class AbstractBlobData extends BaseData
{
    /**
     * Taken from the connection when the object is built; a value of -1 makes readValue fall back
     * to a 2048-byte buffer.
     */
    protected final int longDataCacheSize;
    protected LobBuffer blobBuffer;
    protected boolean   wrapStreams = true;
    /**
     * Set by getBlob and cleared by readValue once a new or reset buffer is in place.
     */
    protected boolean   blobShared;

    protected AbstractBlobData(BaseConnection connection, int type)
    {
        this.connection = connection;
        this.type = type;
        this.longDataCacheSize = connection.getLongDataCacheSize();
    }

    @Override
    public boolean isBlobType()
    {
        // Reports a blob type only when the type code given to the constructor is 19.
        return type == 19;
    }

    @Override
    public Object getObject() throws SQLException
    {
        if (isNull)
            return null;

        return blobBuffer.getInputStream();
    }

    @Override
    public Blob getBlob(BaseConnection connection, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;

        try
        {
            // Marked before the Blob is built, so that later reads and releases treat the buffer
            // as handed out.
            this.blobShared = true;
            BlobSource blobSource = new BlobSource(exceptions, this.blobBuffer);
            return new BlobImpl(blobSource, connection, exceptions);
        }
        catch (Exception x)
        {
            // SQL errors pass through unchanged, and any other failure becomes exception 6024.
            if (x instanceof SQLException)
                throw (SQLException) x;
            throw exceptions.createException(6024);
        }
    }

    @Override
    public InputStream getBinaryStream(int resultSetOffset, BaseConnection connection, BaseExceptions exceptions,
            boolean forHttpTransport) throws SQLException
    {
        if (isNull)
            return null;
        InputStream stream = blobBuffer.getInputStream();
        // With wrapping off, the caller gets the buffer's raw stream and no length limit is
        // applied.
        if (this.wrapStreams)
        {
            stream = new BinaryStream(stream, -1, connection, exceptions);
            // A resultSetOffset other than -1 caps how many bytes the wrapped stream yields.
            if (resultSetOffset != -1)
            {
                ((BinaryStream) stream).maxLength = resultSetOffset;
            }
        }
        return stream;
    }

    @Override
    public byte[] getBytes(int resultSetOffset, ByteEncoding encoding, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        long retLen = blobBuffer.getSize();
        // Example: a 5000-byte value read with resultSetOffset 100 returns its first 100 bytes,
        // while -1 returns all 5000.
        if (resultSetOffset != -1 && retLen > resultSetOffset)
            retLen = resultSetOffset;

        // A Java array cannot hold more than Integer.MAX_VALUE bytes, so a longer value fails with
        // exception 6024.
        if (retLen > Integer.MAX_VALUE)
            throw exceptions.createException(6024);

        byte[] data = new byte[(int) retLen];
        try
        {
            blobBuffer.read(0, data, 0, (int) retLen);
            return data;
        }
        catch (ConverterException x)
        {
            throw exceptions.wrapException(x);
        }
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
            // Bytes come from the two-argument getBytes, and StreamUtils.bytesToString turns the
            // whole array into text.
            byte[] data = getBytes(resultSetOffset, exceptions);
            return StreamUtils.bytesToString(data, data.length);
        }
        catch (Exception x)
        {
            if (x instanceof SQLException)
                throw (SQLException) x;
            throw exceptions.createException(6024);
        }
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

    @Override
    public void writeValue(DataWriter os) throws SQLException
    {
        os.writeBoolean(this.isNull);
        if (!this.isNull)
            os.writeBinaryStream(blobBuffer.getInputStream(), false);
    }

    @Override
    public void readValue(DataReader reader) throws SQLException
    {
        this.isNull = reader.readBoolean();
        if (!this.isNull)
        {
            InputStream stream = reader.readBinaryStream();
            // A buffer already handed to a Blob and not marked reusable is dropped here instead of
            // being overwritten, so the next step builds a new one.
            if (this.blobShared && blobBuffer != null && !blobBuffer.reusable)
                blobBuffer = null;
            this.blobShared = false;
            // A new buffer is sized from longDataCacheSize, while an existing one is put into
            // state 2 before the new bytes are written over it from position 0.
            if (this.blobBuffer == null)
            {
                // Storage constructor that doesn't require a connection.
                int buffSize = longDataCacheSize == -1 ? 2048 : longDataCacheSize;
                blobBuffer = new LobBuffer(buffSize);
            }
            else
            {
                try
                {
                    blobBuffer.setState(2);
                }
                catch (ConverterException x)
                {
                    throw connection.getExceptions().wrapException(x);
                }
            }
            try
            {
                blobBuffer.write(0, stream);
            }
            catch (Exception x)
            {
                throw connection.getExceptions().wrapException(x);
            }
        }
        // Pending bind values are discarded because the value just read takes their place.
        this.hasBindValues = false;
        this.bindValues = null;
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

    public void close() throws IOException
    {
    }

    public void releaseResources() throws SQLException
    {
        // Only a buffer that is neither reusable nor handed to a Blob is moved to state 1.
        if (blobBuffer != null && !blobBuffer.reusable && !this.blobShared)
        {
            try
            {
                blobBuffer.setState(1);
            }
            catch (ConverterException x)
            {
                throw connection.getExceptions().wrapException(x);
            }
        }
    }
}
