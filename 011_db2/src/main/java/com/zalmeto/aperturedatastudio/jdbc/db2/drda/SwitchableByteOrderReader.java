package com.zalmeto.aperturedatastudio.jdbc.db2.drda;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

/**
 * The session reader: numeric values are read in the byte order the server named in its TYPDEFNAM,
 * big-endian unless isBigEndian is cleared. Bytes consumed per call are those of ByteOrderReader.
 */
public class SwitchableByteOrderReader extends DrdaBuffer
{
    public boolean isBigEndian = true;

    public SwitchableByteOrderReader( CharConverter charConverter, DrdaConnection drdaConnection )
    {
        super( charConverter, drdaConnection );
    }

    /** The next count bytes as an unsigned number in this reader's byte order. */
    private long readOrdered( int count ) throws DrdaException, SQLException
    {
        byte[] src = buffer;
        int pos = bufferPos;
        if ( available >= count )
        {
            bufferPos += count;
            available -= count;
        }
        else
        {
            readFully( scratch, 0, count, true );
            src = scratch;
            pos = 0;
        }
        long value = 0;
        for ( int i = 0; i < count; i++ )
        {
            value = ( value << 8 ) | ( src[pos + ( isBigEndian ? i : count - 1 - i )] & 0xff );
        }
        return value;
    }

    @Override
    public int readInt32() throws DrdaException, SQLException
    {
        return (short) readOrdered( 2 );
    }

    @Override
    public long readInt64() throws DrdaException, SQLException
    {
        return (int) readOrdered( 4 );
    }

    @Override
    public short readInt16() throws DrdaException, SQLException
    {
        return (short) readOrdered( 2 );
    }

    @Override
    public int readFloatBits() throws DrdaException, SQLException
    {
        return (int) readOrdered( 4 );
    }

    @Override
    public long readDoubleBits() throws DrdaException, SQLException
    {
        return readOrdered( 8 );
    }
}
