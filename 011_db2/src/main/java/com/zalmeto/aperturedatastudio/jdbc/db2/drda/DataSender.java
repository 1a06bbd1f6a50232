/*
 * Sends a caller's byte array to the server as one framed request and then flushes it and reads
 * the reply. sendData first writes server attributes through the inherited writeServerAttributes
 * and then frames the bytes, while sendBytes only frames them. sendRequest acquires the
 * connection, flushes the writer and reads the next reply segment. processReply turns reply code
 * point 8720 into an error and passes the others to DrdaStatement. On any failure, the three
 * sending methods empty the writer's buffer before rethrowing.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda;

import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ReplyContext;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

public class DataSender extends DrdaStatement
{

    private static String footprint = "$Revision$";

    public DataSender( DB2ImplConnection db2ImplConnection, DrdaConnection drdaConnection, DrdaBuffer drdaBuffer,
                       DrdaWriter drdaWriter ) throws SQLException
    {
        super( db2ImplConnection, drdaConnection, drdaBuffer, drdaWriter );
    }

    public void sendData( byte data[] ) throws SQLException
    {
        try
        {
            writeServerAttributes( true );
        }
        catch ( Exception exception )
        {
            try
            {
                // A failure while discarding is swallowed so that the first exception is the one
                // reported.
                writer.discardBuffer();
            }
            catch ( DrdaException ignored )
            {
            }
            if ( exception instanceof DrdaException )
            {
                // DrdaException is mapped through the connection's exception table; any other
                // exception is rethrown as the SQLException it was already.
                throw connectionState.exceptions.toSQLException( exception );
            }
            else
            {
                throw (SQLException) exception;
            }
        }
        // Reached only when the attribute write succeeded, because the catch block always throws.
        sendBytes( data );
    }

    public void sendBytes( byte data[] ) throws SQLException
    {
        try
        {
            // Frame order is DSS, then command code point 8195, then a single parameter 8451
            // holding the raw bytes.
            int dssStart = writer.beginDss( (short) 1, (short) 0, 2 );
            int commandStart = writer.beginCodePoint( (short) 8195 );
            // The length counts the 2-byte length and 2-byte code point plus the payload, so a
            // 10-byte array is announced as 14.
            writer.writeShort( data.length + 4 );
            writer.writeShort( 8451 );
            writer.writeBytes( data );
            // Closed innermost first, matching how beginCodePoint was nested inside beginDss.
            writer.endCodePoint( commandStart );
            writer.endDss( dssStart );
        }
        catch ( Exception exception )
        {
            try
            {
                writer.discardBuffer();
            }
            catch ( DrdaException ignored )
            {
            }
            if ( exception instanceof DrdaException )
            {
                throw connectionState.exceptions.toSQLException( exception );
            }
            else
            {
                throw (SQLException) exception;
            }
        }
    }

    @Override
    public void sendRequest() throws SQLException
    {
        try
        {
            // Acquiring comes before flush so the buffered request goes out on the connection, and
            // readNextSegment then takes in the server's answer.
            acquireConnection();
            writer.flush();
            reader.readNextSegment();
        }
        catch ( Exception exception )
        {
            try
            {
                writer.discardBuffer();
            }
            catch ( DrdaException ignored )
            {
            }
            if ( exception instanceof DrdaException )
            {
                throw connectionState.exceptions.toSQLException( exception );
            }
            else
            {
                throw (SQLException) exception;
            }
        }
    }

    @Override
    public boolean processReply( int length, int codePoint, ReplyContext replyContext ) throws SQLException
    {
        try
        {
            switch ( codePoint )
            {
                // The body of 8720 (length minus its 4 header bytes) is skipped so the reader
                // stays aligned, and then error 7091 is thrown as SQLException.
                case 8720:
                {
                    reader.skipBytes( length - 4 );
                    throw connectionState.exceptions.toSQLException( connectionState.exceptions.getException( 7091 ) );
                }
            }
            // Every other code point goes to DrdaStatement's handling.
            return super.processReply( length, codePoint, replyContext );
        }
        catch ( DrdaException e )
        {
            throw connectionState.exceptions.toSQLException( e );
        }
    }

}
