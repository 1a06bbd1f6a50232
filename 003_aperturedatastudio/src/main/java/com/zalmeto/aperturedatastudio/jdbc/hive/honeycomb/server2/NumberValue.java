/*
 * Reads one 64-bit integer column value per call from the server packet reader into the inherited
 * long field. The value opens with byte 12 and short 5. Tag 10 is followed by two skipped bytes,
 * an 8-byte long and a zero byte, and tag 0 marks null with no payload. A closing zero byte must
 * follow, plus another when readTrailerInfo is true. Any mismatch aborts the server protocol and
 * raises error 7001.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseLongValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BufferOptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HoneycombStatement;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.ResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.TypedValue;

import java.sql.SQLException;

/**
 * Data class for 64-bit integer column values returned by Honeycomb server (Server2)
 */
public class NumberValue extends BaseLongValue implements TypedValue
{
    private static String footprint = "$Revision$";
    /**
     * The statement handler or the connection's server protocol; the error paths cast it to
     * ServerProtocol.
     */
    ResponseHandler             packet;

    public NumberValue(HoneycombStatement hst, BufferOptions options)
    {
        super(((HiveConnection) hst.owner).connection, 
              162);
        packet = hst.handler;
    }

    public NumberValue(HiveConnection con, BufferOptions options)
    {
        super(con.connection, 
              162);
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
        // Both reads happen before the comparison fails, so the header is already consumed when
        // the protocol is aborted.
        if(12 != serverBuffer.readByte() || 5 != serverBuffer.readShort())
        {
            ((ServerProtocol) packet).abort();
            throw ((ServerProtocol) packet).hiveConnection.transport.exceptions.createException(7001);
        }
        byte i = serverBuffer.readByte();
        if(10 == i)
        {
            valueIsNull = false;
            serverBuffer.skipBytes(2);
            longValue = serverBuffer.readLong();
            if(0 != serverBuffer.readByte())
            {
                ((ServerProtocol) packet).abort();
                throw ((ServerProtocol) packet).hiveConnection.transport.exceptions.createException(7001);
            }
        } else
        if(0 == i)
        {
            // longValue is left as the previous row set it; only valueIsNull marks the null.
            valueIsNull = true;
        } else
        {
            ((ServerProtocol) packet).abort();
            throw ((ServerProtocol) packet).hiveConnection.transport.exceptions.createException(7001);
        }
        if(0 != serverBuffer.readByte() || readTrailerInfo && 0 != serverBuffer.readByte())
        {
            ((ServerProtocol) packet).abort();
            throw ((ServerProtocol) packet).hiveConnection.transport.exceptions.createException(7001);
        }
        else
            return 1;
    }
}
