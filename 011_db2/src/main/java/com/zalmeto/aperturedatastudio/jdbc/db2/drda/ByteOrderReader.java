/*
 * Decodes signed integers and raw float and double bit patterns from the receive buffer inherited
 * from DrdaBuffer, most significant byte first. Each method consumes bytes through the inherited
 * buffer, bufferPos and available fields, so every call moves the shared read position, and calls
 * must match the order in which values appear in the data. The scratch array is also inherited and
 * is overwritten by each fallback read.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

public class ByteOrderReader extends DrdaBuffer
{

    /**
     * Passes the converter and connection straight to DrdaBuffer without any packet source.
     */
    public ByteOrderReader( CharConverter charConverter, DrdaConnection drdaConnection )
    {
        super( charConverter, drdaConnection );
    }

    /**
     * Also hands the BinaryBuffer and the inBind value to DrdaBuffer; any DrdaException comes from
     * that constructor.
     */
    public ByteOrderReader( BinaryBuffer packet_iterator, int inBind, CharConverter charConverter,
                            DrdaConnection drdaConnection ) throws DrdaException
    {
        super( packet_iterator, inBind, charConverter, drdaConnection );
    }

    // Each read takes the bytes straight from the buffer when enough are available,
    // otherwise it fills the scratch array first; values are assembled big-endian.
    @Override
    public int readInt32()
            throws DrdaException, SQLException
    {
        // Consumes two bytes, not four: the high byte keeps its sign while the low byte is masked,
        // so 0xFF 0xFE gives -256 | 254 = -2.
        if ( available >= 2 )
        {
            int pos = bufferPos;
            bufferPos += 2;
            available -= 2;
            return buffer[pos] << 8 | buffer[pos + 1] & 0xff;
        }
        readFully( scratch, 0, 2, true );
        return scratch[0] << 8 | scratch[1] & 0xff;
    }

    @Override
    public long readInt64()
            throws DrdaException, SQLException
    {
        // Consumes four bytes and builds a signed 32-bit int that is widened on return, so 0x80 0
        // 0 0 yields the negative long -2147483648.
        if ( available >= 4 )
        {
            int pos = bufferPos;
            bufferPos += 4;
            available -= 4;
            return ( buffer[pos] << 24 ) + ( ( buffer[pos + 1] & 0xff ) << 16 ) + ( ( buffer[pos + 2] & 0xff ) << 8 )
                    + ( buffer[pos + 3] & 0xff );
        }
        readFully( scratch, 0, 4, true );
        return ( scratch[0] << 24 ) + ( ( scratch[1] & 0xff ) << 16 ) + ( ( scratch[2] & 0xff ) << 8 )
                + ( scratch[3] & 0xff );
    }

    @Override
    public short readInt16()
            throws DrdaException, SQLException
    {
        // Same two-byte assembly as readInt32, narrowed to short, so 0x01 0x02 returns 258.
        if ( available >= 2 )
        {
            int pos = bufferPos;
            bufferPos += 2;
            available -= 2;
            return (short) ( buffer[pos] << 8 | buffer[pos + 1] & 0xff );
        }
        readFully( scratch, 0, 2, true );
        return (short) ( scratch[0] << 8 | scratch[1] & 0xff );
    }

    @Override
    public int readFloatBits() throws DrdaException, SQLException
    {
        // Returns the 32-bit pattern as an int; no conversion to float happens here.
        if ( available >= 4 )
        {
            int pos = bufferPos;
            bufferPos += 4;
            available -= 4;
            return ( buffer[pos] << 24 ) + ( ( buffer[pos + 1] & 0xff ) << 16 ) + ( ( buffer[pos + 2] & 0xff ) << 8 )
                    + ( buffer[pos + 3] & 0xff );
        }
        readFully( scratch, 0, 4, true );
        return ( scratch[0] << 24 ) + ( ( scratch[1] & 0xff ) << 16 ) + ( ( scratch[2] & 0xff ) << 8 )
                + ( scratch[3] & 0xff );
    }

    @Override
    public long readDoubleBits() throws DrdaException, SQLException
    {
        // Builds two 32-bit halves: the first four bytes, widened and shifted left 32, form the
        // high word, and the low word is masked with 0xffffffffL so its sign bit cannot spill into
        // it. For 0 0 0 1 FF FF FF FF the result is 0x1FFFFFFFF.
        if ( available >= 8 )
        {
            int pos = bufferPos;
            bufferPos += 8;
            available -= 8;
            return ( (long) ( ( buffer[pos] << 24 ) + ( ( buffer[pos + 1] & 0xff ) << 16 ) + ( ( buffer[pos + 2] & 0xff ) << 8 )
                    + ( buffer[pos + 3] & 0xff ) ) << 32 )
                    + ( ( buffer[pos + 4] << 24 ) + ( ( buffer[pos + 5] & 0xff ) << 16 ) + ( ( buffer[pos + 6] & 0xff ) << 8 )
                    + ( buffer[pos + 7] & 0xff ) & 0xffffffffL );
        }
        // With fewer than eight bytes buffered, readFully fills scratch first and then the same
        // two-word assembly applies.
        readFully( scratch, 0, 8, true );
        return ( (long) ( ( scratch[0] << 24 ) + ( ( scratch[1] & 0xff ) << 16 ) + ( ( scratch[2] & 0xff ) << 8 )
                + ( scratch[3] & 0xff ) ) << 32 )
                + ( ( scratch[4] << 24 ) + ( ( scratch[5] & 0xff ) << 16 ) + ( ( scratch[6] & 0xff ) << 8 )
                + ( scratch[7] & 0xff ) & 0xffffffffL );
    }

}
