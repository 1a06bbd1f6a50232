/*
 * Reads one small-integer column value per call from the server packet reader into the inherited
 * short field. It accepts values sent either as 16-bit or as 32-bit integers. After byte 12 and a
 * header short of 3 or 4, the tag byte picks the width: 6 reads a short, 8 reads an int and
 * narrows it, and 0 marks null. The closing zero bytes and the abort-then-7001 error handling
 * match the other value readers here.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseShortValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BufferOptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HoneycombStatement;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.ResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.TypedValue;

import java.sql.SQLException;

/**
 * Data class for Short (smallint) column values returned by Honeycomb server (Server2)
 */
public class ShortValue extends BaseShortValue implements TypedValue
{
    private static String footprint = "$Revision$";
    /**
     * The statement handler or the connection's server protocol; it is cast to ServerProtocol when
     * aborting.
     */
    ResponseHandler             packet;

    public ShortValue(HoneycombStatement hst, BufferOptions options)
    {
        super(((HiveConnection) hst.owner).connection, 
              163);
        packet = hst.handler;
    }

    public ShortValue(HiveConnection con, BufferOptions options)
    {
        super(con.connection, 
              163);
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
        if(12 != serverBuffer.readByte())
        {
            ((ServerProtocol) packet).abort();
            throw ((ServerProtocol) packet).hiveConnection.transport.exceptions.createException(7001);
        }
        
        // the value may be sent as a 16-bit or a 32-bit integer column
        short shortType = serverBuffer.readShort();
        // Only membership in {3, 4} is checked; the header is not compared with the tag, so a
        // header of 3 with tag 8 is still read as an int.
        if(3 != shortType && 4 != shortType)
        {
            ((ServerProtocol) packet).abort();
            throw ((ServerProtocol) packet).hiveConnection.transport.exceptions.createException(7001);
        }
        
        byte i = serverBuffer.readByte();
        if(6 == i)
        {
            valueIsNull = false;
            serverBuffer.skipBytes(2);
            shortValue = serverBuffer.readShort();
            if(0 != serverBuffer.readByte())
            {
                ((ServerProtocol) packet).abort();
                throw ((ServerProtocol) packet).hiveConnection.transport.exceptions.createException(7001);
            }
        } else if(8 == i)
        {
            valueIsNull = false;
            serverBuffer.skipBytes(2);
            // Narrowing keeps the low 16 bits with no range error; for example, 70000 becomes 4464
            // and 40000 becomes -25536.
            shortValue = (short) serverBuffer.readInt();
            if(0 != serverBuffer.readByte())
            {
                ((ServerProtocol) packet).abort();
                throw ((ServerProtocol) packet).hiveConnection.transport.exceptions.createException(7001);
            }
        } else if(0 == i)
        {
            // shortValue keeps its previous value; valueIsNull alone marks the null.
            valueIsNull = true;
        } else {
            ((ServerProtocol) packet).abort();
            throw ((ServerProtocol) packet).hiveConnection.transport.exceptions.createException(7001);
        }
        
        if(0 != serverBuffer.readByte() || readTrailerInfo && 0 != serverBuffer.readByte())
        {
            ((ServerProtocol) packet).abort();
            throw ((ServerProtocol) packet).hiveConnection.transport.exceptions.createException(7001);
        }
        
        // Each call accounts for exactly one record.
        return 1;
    }
}
