/*
 * Reads one double-precision column value per call from the server packet reader into the
 * inherited double field. After byte 12 and short 6, tag 4 carries two skipped bytes, an 8-byte
 * double and a zero byte, while tag 0 marks null. Each call returns 1 and ends by checking one
 * closing zero byte, or two when readTrailerInfo is true. Unexpected bytes abort the server
 * protocol and raise error 7001.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseDoubleValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BufferOptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HoneycombStatement;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.ResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.TypedValue;

import java.sql.SQLException;

/**
 * Data class for double column values returned by Honeycomb server (Server2)
 */
public class LongValue extends BaseDoubleValue implements TypedValue
{
    private static String footprint = "$Revision$";
    /**
     * The statement handler or the connection's server protocol; it is cast to ServerProtocol on
     * errors.
     */
    ResponseHandler             packet;

    public LongValue(HoneycombStatement hst, BufferOptions options)
    {
        super(((HiveConnection) hst.owner).connection, 
              165);
        packet = hst.handler;
    }

    public LongValue(HiveConnection con, BufferOptions options)
    {
        super(con.connection, 165);
        packet = con.serverProtocol;
    }

    @Override
    public int getType()
    {
        return type;
    }

    @Override
    public int readValue(int recordsToRead, boolean readTrailerInfo) throws SQLException
    {
        PacketReader serverBuffer = packet.reader;
        if(12 != serverBuffer.readByte() || 6 != serverBuffer.readShort())
        {
            ((ServerProtocol) packet).abort();
            throw ((ServerProtocol) packet).hiveConnection.transport.exceptions.createException(7001);
        }
        byte i = serverBuffer.readByte();
        if(4 == i)
        {
            valueIsNull = false;
            serverBuffer.skipBytes(2);
            // Stored at full width, whereas FloatValue narrows the value from the same framing to
            // float.
            doubleValue = serverBuffer.readDouble();
            if(0 != serverBuffer.readByte())
            {
                ((ServerProtocol) packet).abort();
                throw ((ServerProtocol) packet).hiveConnection.transport.exceptions.createException(7001);
            }
        } else
        if(0 == i)
        {
            // doubleValue keeps the previous row's number, so callers must check valueIsNull
            // first.
            valueIsNull = true;
        } else
        {
            ((ServerProtocol) packet).abort();
            throw ((ServerProtocol) packet).hiveConnection.transport.exceptions.createException(7001);
        }
        // && binds tighter than ||, so the second byte is read only when readTrailerInfo is set.
        if(0 != serverBuffer.readByte() || readTrailerInfo && 0 != serverBuffer.readByte())
        {
            ((ServerProtocol) packet).abort();
            throw ((ServerProtocol) packet).hiveConnection.transport.exceptions.createException(7001);
        }
        else
            return 1;
    }
}
