package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BufferOptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.ByteBackedValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HoneycombStatement;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Data class for numeric column values sent as text by Honeycomb server (Server2)
 */
public class DoubleValue extends ByteBackedValue
{
    private static String footprint = "$Revision$";

    Exception                   conversionError;

    public DoubleValue(HoneycombStatement hst, BufferOptions options)
    {
        super(hst, 170, 40);
    }

    public DoubleValue(HiveConnection con, BufferOptions options)
    {
        super(con, 170, 40);
    }

    public DoubleValue(DoubleValue from)
    {
        super((HiveConnection) from.connection.owner,
                170,
                from.dataLength);
        try
        {
            copyFrom(from);
        }
        catch(Exception ignore)
        {
            // copy errors are ignored
        }
    }

    @Override
    public BaseValue duplicate() throws SQLException
    {
        return new DoubleValue(this);
    }

    @Override
    public int readValue(int recordsToRead, boolean readTrailerInfo) throws SQLException
    {
        PacketReader serverBuffer = reader.reader;
        conversionError = null;
        if(12 != serverBuffer.readByte() || 7 != serverBuffer.readShort())
        {
            ((ServerProtocol) reader).abort();
            throw ((ServerProtocol) reader).hiveConnection.transport.exceptions.createException(7001);
        }
        byte i = serverBuffer.readByte();
        if(11 == i)
        {
            valueIsNull = false;
            serverBuffer.skipBytes(2);
            dataLength = serverBuffer.readInt();
            if(dataLength < 0 || dataLength > data.length)
            {
                ((ServerProtocol) reader).abort();
                throw ((ServerProtocol) reader).hiveConnection.transport.exceptions.createException(7001);
            }
            serverBuffer.readBytes(data, 0, dataLength);
            if(0 != serverBuffer.readByte())
            {
                ((ServerProtocol) reader).abort();
                throw ((ServerProtocol) reader).hiveConnection.transport.exceptions.createException(7001);
            }
        } else
        if(0 == i)
        {
            valueIsNull = true;
        } else
        {
            ((ServerProtocol) reader).abort();
            throw ((ServerProtocol) reader).hiveConnection.transport.exceptions.createException(7001);
        }
        if(0 != serverBuffer.readByte() || readTrailerInfo && 0 != serverBuffer.readByte())
        {
            ((ServerProtocol) reader).abort();
            throw ((ServerProtocol) reader).hiveConnection.transport.exceptions.createException(7001);
        }
        else
            return 1;
    }

    /**
     * <p> Retrieves the column value as <code>BigDecimal</code>
     *
     * @param exceptions the exception factory used to report conversion errors
     * @return the <code>BigDecimal</code> value or <code>null</code> when the
     *         value is null
     * @throws SQLException if column data conversion is not possible
     */
    @Override
    public final BigDecimal getBigDecimal(BaseExceptions exceptions)
            throws SQLException
    {
        if(valueIsNull)
            return null;
        else
            return new BigDecimal(getString(-1, exceptions));
    }

    /**
     * <p> Retrieves the column value as <code>boolean</code> value
     *
     * @param exceptions the exception factory used to report conversion errors
     * @return <code>true</code> if column value is different then 0.0,
     *         otherwise <code>false</code>
     * @throws SQLException if column data conversion is not possible
     */
    @Override
    public final boolean getBoolean(BaseExceptions exceptions)
            throws SQLException
    {
        if(valueIsNull)
            return false;
        else
            return 0.0D != getDouble(exceptions);
    }

    /**
     * <p> Retrieves the column value as <code>byte</code> value
     *
     *
     * @return the <code>byte</code> value, or 0 when the value is null
     * @throws SQLException if column data conversion is not possible or value out of
     *                      type range
     */
    @Override
    public final byte getByte(BaseExceptions exceptions)
            throws SQLException
    {
        if(valueIsNull)
        {
            return 0;
        } else
        {
            final double d = getDouble(exceptions);
            if(d < -128D || d > 127D)
                throw exceptions.createException(6104, "22007");
            else
                return (byte) (int) d;
        }
    }

    /**
     * <p> Retrieves the column value as <code>double</code> value
     *
     *
     * @return the <code>double</code> value, or 0 when the value is null
     * @throws SQLException if column data conversion is not possible
     */
    @Override
    public double getDouble(BaseExceptions exceptions)
            throws SQLException
    {
        if(valueIsNull)
            return 0.0D;
        else
            return Double.parseDouble(getString(0x7fffffff, exceptions));
    }

    /**
     * <p> Retrieves the column value as <code>float</code> value
     *
     *
     * @return the <code>float</code> value, or 0 when the value is null
     * @throws SQLException if column data conversion is not possible
     */
    @Override
    public float getFloat(BaseExceptions exceptions)
            throws SQLException
    {
        if(valueIsNull)
            return 0.0F;
        else
            return (float) getDouble(exceptions);
    }

    /**
     * <p> Retrieves the column value as <code>int</code> value
     *
     *
     * @return the <code>int</code> value, or 0 when the value is null
     * @throws SQLException if column data conversion is not possible or value out of
     *                      type range
     */
    @Override
    public final int getInt(BaseExceptions exceptions)
            throws SQLException
    {
        if(valueIsNull)
        {
            return 0;
        } else
        {
            final double d = getDouble(exceptions);
            if(d < -2147483648D || d > 2147483647D)
                throw exceptions.createException(6104, "22007");
            else
                return (int) d;
        }
    }

    /**
     * <p> Retrieves the column value as <code>long</code> value
     *
     *
     * @return the <code>long</code> value, or 0 when the value is null
     * @throws SQLException if column data conversion is not possible or value out of
     *                      type range
     */
    @Override
    public final long getLong(BaseExceptions exceptions)
            throws SQLException
    {
        if(valueIsNull)
        {
            return 0L;
        } else
        {
            final double d = getDouble(exceptions);
            if(d < -9.2233720368547758E+18D || d > 9.2233720368547758E+18D)
                throw exceptions.createException(6104, "22007");
            else
                return (long) d;
        }
    }

    /**
     * <p> Retrieves the column value as <code>short</code> value
     *
     *
     * @return the <code>short</code> value, or 0 when the value is null
     * @throws SQLException if column data conversion is not possible or value out of
     *                      type range
     */
    @Override
    public final short getShort(BaseExceptions exceptions)
            throws SQLException
    {
        if(valueIsNull)
        {
            return 0;
        } else
        {
            final double d = getDouble(exceptions);
            if(d < -32768D || d > 32767D)
                throw exceptions.createException(6104, "22007");
            else
                return (short) (int) d;
        }
    }
}
