/*
 * Holds one string column that is fetched as a whole. The readValue call for index 0 pulls every
 * row's bytes and a null bitmap from the server's packet reader, and each call then decodes its
 * requested row into the inherited character buffer with the connection's streaming decoder. Calls
 * for other indexes use only the cached arrays, so index 0 must be read first for each block.
 * Decoding failures are stored rather than thrown and surface through getString, and so through
 * getDate and getTimestamp. Malformed framing aborts the server protocol and raises error 7001.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseStringValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BufferOptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.DriverTimestamp;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HoneycombStatement;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.ResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.TypedValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.StreamingDecoder;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.ConversionException;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.DriverConfig;

import java.sql.Date;
import java.sql.SQLException;

/**
 * Data class for string column values returned by Honeycomb server (Server2)
 */
public class ArrayValue extends BaseStringValue implements TypedValue
{
    DriverConfig config;
    StreamingDecoder decoder;

    /**
     * The connection's response handler; the error paths and the copy constructor cast it to
     * ServerProtocol, so it has to be one.
     */
    ResponseHandler packet;

    /**
     * Decoding error of the current row, cleared at the start of each readValue and rethrown by
     * getString.
     */
    Exception conversionError;

    /**
     * One byte array per row as received; entries whose length was zero or negative are null.
     */
    byte datas[][];
    /**
     * Null bitmap bytes for the whole column, or null when the server sent none.
     */
    byte nulls[];

    public ArrayValue(HiveConnection con, int defaultStringSize)
    {
        super(con.connection, 
              171, 
              defaultStringSize);
        packet = con.serverProtocol;
        config = con.transport.config;
        decoder = con.transport.decoder;
        datas = null;
    }

    public ArrayValue(HiveConnection con, BufferOptions options)
    {
        this(con, options.getDefaultStringSize());
    }

    public ArrayValue(HoneycombStatement hst, BufferOptions options)
    {
        // The connection is taken from the statement's owner, so this instance uses the
        // connection's server protocol rather than the statement's own handler.
        this(((HiveConnection) hst.owner), 
             options.getDefaultStringSize());
    }

    public ArrayValue(ArrayValue from)
    {
        // The source's decoded length goes where the other constructors pass the default string
        // size, and copyFrom then copies the source's state.
        this(((ServerProtocol) from.packet).hiveConnection.transport.hiveConnection, 
             from.dataLength);
        try
        {
            copyFrom(from);
        }
        catch(Exception e)
        {
            ;
        }
    }

    @Override
    public BaseValue duplicate() throws SQLException
    {
        return new ArrayValue(this);
    }

    @Override
    public int getType()
    {
        return type;
    }

    @Override
    public int readValue(int index, boolean readTrailerInfo)
            throws SQLException
    {
        PacketReader buf = packet.reader;
        // Stays 1 for any index after the first, so only the index 0 call reports the row count;
        // for example, a block of three values returns 3, then 1 for indexes 1 and 2.
        int count = 1;
        conversionError = null;
        // the first row reads the whole column: the values followed by the null bitmap
        if(0 == index)
        {
            // Each check consumes its bytes before it compares them, so on a mismatch the reader
            // is left partway through the block; the protocol is aborted before error 7001 is
            // thrown.
            if(12 != buf.readByte() || 7 != buf.readShort())
            {
                ((ServerProtocol) packet).abort();
                throw ((ServerProtocol) packet).hiveConnection.transport.exceptions.createException(7001);
            }
            if(15 != buf.readByte() || 1 != buf.readShort())
            {
                ((ServerProtocol) packet).abort();
                throw ((ServerProtocol) packet).hiveConnection.transport.exceptions.createException(7001);
            }
            if(11 != buf.readByte())
            {
                ((ServerProtocol) packet).abort();
                throw ((ServerProtocol) packet).hiveConnection.transport.exceptions.createException(7001);
            }
            // A count of zero or less leaves datas null, so every row then reads as null.
            count = buf.readInt();
            if(count > 0)
            {
                datas = new byte[count][];
                for(int i = 0; i < count; i++)
                {
                    int length = buf.readInt();
                    if(length > 0)
                    {
                        datas[i] = new byte[length];
                        buf.readBytes(datas[i], 0, datas[i].length);
                    } else
                    {
                        datas[i] = null;
                    }
                }

            } else
            {
                datas = null;
            }
            if(11 != buf.readByte() || 2 != buf.readShort())
            {
                ((ServerProtocol) packet).abort();
                throw ((ServerProtocol) packet).hiveConnection.transport.exceptions.createException(7001);
            }
            int nullsLength = buf.readInt();
            if(nullsLength > 0)
            {
                nulls = new byte[nullsLength];
                buf.readBytes(nulls, 0, nulls.length);
            } else
            {
                nulls = null;
            }
            if(0 != buf.readByte() || 0 != buf.readByte())
            {
                ((ServerProtocol) packet).abort();
                throw ((ServerProtocol) packet).hiveConnection.transport.exceptions.createException(7001);
            }
        }
        if(null != datas)
        {
            // The decoder is shared through the connection transport, so it is reset before each
            // row.
            decoder.reset();
            try
            {
                // At most charBuffer.length characters are decoded; a null entry is passed with
                // length 0, so no bytes are read from it.
                dataLength = decoder.decode(datas[index], 
                                               0, datas[index] == null ? 0 : datas[index].length, 
                                               charBuffer, 0, charBuffer.length, 
                                               true);
            }
            catch(ConversionException e)
            {
                conversionError = e;
            }
            // A row is null only when it carried no bytes and its bitmap bit is set; an empty
            // value whose bit is clear stays a non-null value.
            valueIsNull = datas[index] == null && isNullAt(nulls, index);
        } else
        {
            valueIsNull = true;
        }
        return count;
    }


    /**
     * <p> Retrieves the column value as String
     * 
     * @param scale   passed on to the inherited conversion
     * @param context the exception factory used to report conversion errors
     * @return the <code>String</code> value
     * @throws SQLException if the value could not be decoded or converted
     */
    @Override
    public String getString(int scale, BaseExceptions context)
            throws SQLException
    {
        // Rethrows the stored decoding error instead of returning partially decoded text.
        if(conversionError != null)
            throw connection.getExceptions().wrapException(conversionError);
        else
            return super.getString(scale, context);
    }

    /**
     * <p> Retrieves the column value as <code>Date</code> object
     * 
     * @param context the exception factory used to report conversion errors
     * @return the <code>Date</code> value or <code>null</code> when the
     *         value is null
     * @throws SQLException if column data conversion is not possible
     */
    @Override
    public Date getDate(int scale, BaseExceptions context)
            throws SQLException
    {
        if(valueIsNull)
            return null;
        try
        {
            // Only the first 10 characters after trimming are parsed, so any trailing time text is
            // ignored; shorter text throws StringIndexOutOfBoundsException, which, like a bad
            // format in Date.valueOf, is reported as error 6024.
            return Date.valueOf(getString(-1, context).trim().substring(0, 10));
        }
        catch(Exception e)
        {
            // SQLExceptions from getString, such as a stored decoding error, pass through
            // unchanged.
            if(e instanceof SQLException)
                throw (SQLException) e;
            else
                throw context.createException(6024);
        }
    }

    /**
     * <p> Retrieves the column value as <code>DriverTimestamp</code> object
     * 
     * @param context the exception factory used to report conversion errors
     * @return the timestamp value or <code>null</code> when the value is null
     * @throws SQLException if column data conversion is not possible
     */
    @Override
    public DriverTimestamp getTimestamp(int scale, BaseExceptions context)
            throws SQLException
    {
        if(valueIsNull)
            return null;
        try
        {
            // Parsing is delegated together with the connection; any failure that is not an
            // SQLException becomes error 6024.
            return DriverTimestamp.parse(getString(-1, context).trim(), connection);
        }
        catch(Exception e)
        {
            if(e instanceof SQLException)
                throw (SQLException) e;
            else
                throw context.createException(6024);
        }
    }
}
