package com.zalmeto.aperturedatastudio.jdbc.mongodb.network;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.LoadException;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
     * This is an implementation of the Response Buffer for raw socket connections
     */

class SocketResponseBuffer extends ResponseBuffer
{
    public static String footprint = "$Revision$";

    SocketResponseBuffer( SocketConnection connection, int bufSize )
    {
        super( connection, bufSize );
    }

    @Override
    protected int readRaw( byte[] outbuffer, int offset, int len ) throws PhoenixException
    {
        int bread = 0;

        try
        {
            // This may return fewer than len bytes, so callers loop until they have enough.
            bread = inputStream.read( outbuffer, offset, len );
        }
        catch( InterruptedIOException e )
        {
            // InterruptedIOException also covers socket read timeouts.
            throw connection.mongoDBError.utilException( new LoadException( 1029 ));
        }
        catch( IOException e )
        {
            if ( e.getMessage() != null && ( e.getMessage().indexOf( "recv failed" ) != -1 || e.getMessage().indexOf( "Connection reset" ) != -1 ))
            {
                throw connection.mongoDBError.utilException( new LoadException( 1032, e.getMessage(), true ));
            }
            throw connection.mongoDBError.utilException( new LoadException( 1001, true));
        }

        // Turning EOF into an error keeps fill from looping on -1.
        if ( bread == -1 ) // read returns -1 for EOF
        {
            throw connection.mongoDBError.utilException( new LoadException( 1001, true));
        }

        // bytesRead totals every byte taken from the socket, which skipRemainder relies on.
        bytesRead += bread;

        return bread;
    }


    @Override
    protected void skipSource( int bytes ) throws PhoenixException
    {
        try
        {
            inputStream.skip( bytes );
            // Skipped bytes also count towards bytesRead, so messageLength - bytesRead stays the
            // unread remainder.
            bytesRead += bytes;
        }
        catch( Exception e )
        {
            throw connection.mongoDBError.utilException( new LoadException( 1001, e.getMessage(), true ));
        }
    }
}
