/*
 * Reads one column value from the row stream as raw bytes and turns it into text on request.
 * readValue checks a fixed sequence of marker bytes, fills the reusable data buffer and sets
 * isNull. getString later decodes those bytes with the connection's converter. On any unexpected
 * marker, readValue cleans up the reader as a Server2Operation before throwing exception 7001.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BufferOptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.ByteBackedValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HoneycombStatement;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.TypedValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.ConversionException;

import java.sql.SQLException;

public class BinaryValue extends ByteBackedValue implements TypedValue
{
    private static String footprint = "$Revision$";


    /**
     * Keeps the converter of the owning connection's transport for getString; the statement's
     * owner must be a HiveConnection or the cast fails.
     */
    public BinaryValue(HoneycombStatement stmt, BufferOptions option, int columnSize)
    {
        super(stmt, 160, columnSize);
        this.sourceHolder = ((HiveConnection) stmt.owner).transport.converter;
    }


    @Override
    public int getType()
    {
        return this.type;
    }


    @Override
    public int readValue(int col, boolean reading) throws SQLException
    {
        PacketReader in = this.reader.reader;
        byte code = in.readByte();
        if (12 != code)
        {
            ((Server2Operation) this.reader).cleanup();
            throw ((Server2Operation) this.reader).statement.transport.exceptions.createException(7001);
        }
        short alias = in.readShort();
        if (7 != alias)
        {
            ((Server2Operation) this.reader).cleanup();
            throw ((Server2Operation) this.reader).statement.transport.exceptions.createException(7001);
        }
        code = in.readByte();
        if (11 == code)
        {
            this.isNull = false;
            in.skipBytes(2);
            this.dataLength = in.readInt();
            // The buffer only grows: a 100-byte value replaces a 64-byte array, and a later
            // 10-byte value reuses the 100-byte array with dataLength set to 10. So dataLength,
            // not data.length, marks the valid bytes.
            if (this.data.length < this.dataLength)
            {
                this.data = new byte[this.dataLength];
            }
            in.readBytes(this.data, 0, this.dataLength);
            if (0 != in.readByte())
            {
                ((Server2Operation) this.reader).cleanup();
                throw ((Server2Operation) this.reader).statement.transport.exceptions.createException(7001);
            }
        }
        else if (0 == code)
        {
            this.isNull = true;
        }
        else
        {
            ((Server2Operation) this.reader).cleanup();
            throw ((Server2Operation) this.reader).statement.transport.exceptions.createException(7001);
        }

        code = in.readByte();
        if (0 != code)
        {
            ((Server2Operation) this.reader).cleanup();
            throw ((Server2Operation) this.reader).statement.transport.exceptions.createException(7001);
        }
        if (reading)
        {
            code = in.readByte();
            if (0 != code)
            {
                ((Server2Operation) this.reader).cleanup();
                throw ((Server2Operation) this.reader).statement.transport.exceptions.createException(7001);
            }
        }

        return 1;
    }


    @Override
    public String getString(int col, BaseExceptions exceptions) throws SQLException
    {
        if (this.isNull) return null;
        try
        {
            return this.sourceHolder.convert(this.data, 0, this.dataLength);
        }
        catch (ConversionException ce)
        {
            throw exceptions.wrap(ce);
        }
    }
}
