/*
 * Holds one byte-per-row column that is fetched whole. The call for index 0 reads the column
 * header, the row bytes in one block and a null bitmap from the packet reader, and every call then
 * takes its row's byte from that cached array. Calls for other indexes read nothing from the
 * stream, so index 0 must be read first for each block. Framing errors abort the server protocol
 * and raise error 7001.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseByteValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BufferOptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HoneycombStatement;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.ResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.TypedValue;

import java.sql.SQLException;

/**
 * Data class for byte column values returned by Honeycomb server (Server2)
 */
public class BinaryArrayValue extends BaseByteValue implements TypedValue
{
    /**
     * The statement handler or the connection's server protocol, depending on the constructor; the
     * error paths cast it to ServerProtocol.
     */
    ResponseHandler packet;

    /**
     * One byte per row, or null when the count was zero or less, which makes every row null.
     */
    byte flags[];
    byte nulls[];

    public BinaryArrayValue(HoneycombStatement hst, BufferOptions options)
    {
        super(((HiveConnection) hst.owner).connection, 
              164);
        this.packet = hst.handler;
        flags = null;
    }

    public BinaryArrayValue(HiveConnection con, BufferOptions options)
    {
        super(con.connection, 
              164);
        this.packet = con.serverProtocol;
        flags = null;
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
        int count = 1;
        // the first row reads the whole column: the values followed by the null bitmap
        if(0 == index)
        {
            if(12 != buf.readByte() || 2 != buf.readShort())
            {
                ((ServerProtocol) packet).abort();
                throw ((ServerProtocol) packet).hiveConnection.transport.exceptions.createException(7001);
            }
            if(15 != buf.readByte() || 1 != buf.readShort())
            {
                ((ServerProtocol) packet).abort();
                throw ((ServerProtocol) packet).hiveConnection.transport.exceptions.createException(7001);
            }
            if(3 != buf.readByte())
            {
                ((ServerProtocol) packet).abort();
                throw ((ServerProtocol) packet).hiveConnection.transport.exceptions.createException(7001);
            }
            // This count is returned only for index 0; other indexes return 1.
            count = buf.readInt();
            if(count > 0)
            {
                flags = new byte[count];
                // All the row bytes arrive in one contiguous block, unlike the length-prefixed
                // entries of ArrayValue.
                buf.readBytes(flags, 0, flags.length);
            } else
            {
                flags = null;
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
        if(null != flags)
        {
            byteValue = flags[index];
            // A byte counts as null only when it is 0 and its bitmap bit is set; for bytes {0, 5}
            // with both bits set, row 0 is null and row 1 is 5.
            valueIsNull = 0 == byteValue && isNullAt(nulls, index);
        } else
        {
            valueIsNull = true;
        }
        return count;
    }
}
