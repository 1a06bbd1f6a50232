/*
 * Reads a one-byte column value from the row stream into the inherited rawValue and isNull fields.
 * readValue uses the same marker framing as the other readers here, with short 2 and value marker
 * 3 in place of the byte-array markers. On any mismatch it cleans up the row source as a
 * Server2Operation before throwing exception 7001.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BooleanValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BufferOptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HoneycombStatement;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.ResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.TypedValue;

import java.sql.SQLException;

public class BitValue extends BooleanValue implements TypedValue
{
    private static String footprint = "$Revision$";
    /**
     * Supplies the packet reader; either constructor sets it, and readValue casts it to
     * Server2Operation when it has to abort.
     */
    ResponseHandler rowSource;


    public BitValue(HoneycombStatement stmt, BufferOptions options)
    {
        super(((HiveConnection) stmt.owner).connection, 164);
        this.rowSource = stmt.handler;
    }


    /**
     * For values read outside a statement, the connection's serverProtocol supplies the stream
     * instead of a statement handler.
     */
    public BitValue(HiveConnection connection, BufferOptions options)
    {
        super(connection.connection, 164);
        this.rowSource = connection.serverProtocol;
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
        byte code = in.readByte();
        if (12 != code)
        {
            ((Server2Operation) this.rowSource).cleanup();
            throw ((Server2Operation) this.rowSource).statement.transport.exceptions.createException(7001);
        }
        short alias = in.readShort();
        if (2 != alias)
        {
            ((Server2Operation) this.rowSource).cleanup();
            throw ((Server2Operation) this.rowSource).statement.transport.exceptions.createException(7001);
        }
        code = in.readByte();
        if (3 == code)
        {
            this.isNull = false;
            // Two bytes are skipped, then a single byte carries the value, and a 0 byte must
            // follow it.
            in.skipBytes(2);
            this.rawValue = in.readByte();
            if (0 != in.readByte())
            {
                ((Server2Operation) this.rowSource).cleanup();
                throw ((Server2Operation) this.rowSource).statement.transport.exceptions.createException(7001);
            }
        }
        else if (0 == code)
        {
            this.isNull = true;
        }
        else
        {
            ((Server2Operation) this.rowSource).cleanup();
            throw ((Server2Operation) this.rowSource).statement.transport.exceptions.createException(7001);
        }

        code = in.readByte();
        if (0 != code)
        {
            ((Server2Operation) this.rowSource).cleanup();
            throw ((Server2Operation) this.rowSource).statement.transport.exceptions.createException(7001);
        }
        // The extra 0 byte is consumed only when reading is true; otherwise it is left unread.
        if (reading)
        {
            code = in.readByte();
            if (0 != code)
            {
                ((Server2Operation) this.rowSource).cleanup();
                throw ((Server2Operation) this.rowSource).statement.transport.exceptions.createException(7001);
            }
        }

        return 1;
    }
}
