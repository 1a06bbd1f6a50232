package com.zalmeto.aperturedatastudio.jdbc.mongodb.network;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.LoadException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * This class handles the writing of mongoDB requests.
 *
 * It only writes byte buffers of primitive values.
 *
 * All higher packing functions are carried out by opcode classes which in turn
 * call this class
 **/

public class RequestBuffer
{
    @SuppressWarnings("unused")
    private static String footprint = "$Revision$";


    public SocketConnection connection;	// connection for current buffer
    public OutputStream outputStream;

    private byte[] buffer; 				// local buffer
    private int writePos;				// buffer write position

    /*
     * Constructor
     */

    RequestBuffer( SocketConnection connection, int bufSize )
    {
        this.connection = connection;
        // bufSize is in KB, and unlike ResponseBuffer there is no minimum size.
        buffer = new byte[ bufSize*1024 ];

        try
        {
            outputStream = connection.socket.getOutputStream();
        }
        catch( Exception e ){}
    }


      /*
     * Buffer Manipulation
     */



    /**
     * Write a single byte into the local buffer at the current write position.
     *
     * @param	val		Byte to write
     */


	public void writeByte( byte val )
	{
		// The buffer does not grow here. Callers must size it through startMessage or prepare
		// first, or the write throws ArrayIndexOutOfBoundsException.
		buffer[writePos++] = val;
	}

	public void writeBytes( byte[] source, int len)
	{
        int writeOffset = writePos;

		for ( int i = 0; i < len; i++)
		{
			buffer[ writeOffset++] = source[i];
		}

		writePos += len;
	}

    public void writeInt( int val)
    {
        // Little-endian. For example, 0x01020304 is written as 04 03 02 01.
        writeBytes( new byte[] { (byte) val, (byte) (val >> 8), (byte) (val >> 16), (byte) (val >> 24) }, 4 );
    }

    /**
     * The upper 4 bytes are dropped. For example, 0x100000002L writes 2.
     */
    public void writeLowInt( long val)
    {
        // we just want the low 4 bytes of an 8 byte value, but writing as LE so bytes 0 upwards
        writeBytes( new byte[] { (byte) val, (byte) (val >> 8), (byte) (val >> 16), (byte) (val >> 24) }, 4 );
    }

	public void writeLong( long val)
	{
        writeBytes( new byte[] { (byte) val, (byte) (val >> 8), (byte) (val >> 16), (byte) (val >> 24),
                (byte) (val >> 32), (byte) (val >> 40), (byte) (val >> 48), (byte) (val >> 56) }, 8 );
	}

    public void writeDouble( double val)
    {
        // Writes the IEEE 754 bit pattern in little-endian order, as BSON doubles expect.
        writeLong( Double.doubleToLongBits( val ));
    }

	public void writeCString( String s)
	{
        byte [] source = null;

        try
        {
            source = s.getBytes( "UTF-8" );
        }
        catch( UnsupportedEncodingException e ){}

        // Writes the UTF-8 bytes followed by a 0 terminator, so the field is one byte longer than
        // the encoded string. For example, "é" takes 3 bytes.
        writeBytes( source, source.length );
        writeByte((byte)0);
    }

        /**
     * Write out the given range of the local buffer to the connection and reset the write position.
     *
     * @param	offset		Offset into the buffer to start from
     * @param	len			Length of bytes to flush
     *
     * @throws PhoenixException    I/O error
     */

    private void flushBuffer( int offset, int len) throws PhoenixException
    {
        // If no bytes then just return, otherwise we'll block on the read for no reason

        if ( len == 0)
        {
            return;
        }

        try
        {
            outputStream.write( buffer, offset, len );
            outputStream.flush();
        }
        catch( InterruptedIOException e )
        {
            String errorString = LoadException.formatMessage( 1033, (String) null );	// I/O error writing to server
            throw connection.mongoDBError.utilException( new LoadException( 1018, errorString ));
        }
        catch( IOException e )
        {
            throw connection.mongoDBError.utilException( new LoadException( 1018, e.getMessage() ));
        }

        // writePos is reset only after a successful write. On an exception the buffered bytes and
        // writePos stay as they were.
        writePos = 0;
    }



	/* This is the public method used to start a new message. The caller should now call the appropriate write methods to add a value
	 to the header */


    public void startMessage( int messageLength)
	{
		// A new buffer is rounded up to a multiple of 4096 strictly larger than messageLength, and
		// the old contents are not copied. For example, 5000 gives 9096 & 0x7FFFF000 = 8192.
		if ( buffer.length < messageLength)
		{
		// make sure the buffer is big enough for the whole message
            buffer = new byte[ (messageLength + DEFAULT_BUFFER_SIZE) & 0x7FFFF000 ];
		}

        writePos = 0;

        // messageLength must be the full message size, including this 4-byte field.
        writeInt( messageLength );
    }

    private static final int DEFAULT_BUFFER_SIZE = 4096;


    /**
     * Same as startMessage but writes nothing, leaving the whole header to the caller.
     */
    public void prepare( int messageLength)
    {
        if ( buffer.length < messageLength)
        {
            buffer = new byte[ (messageLength + DEFAULT_BUFFER_SIZE) & 0x7FFFF000 ];
        }

        writePos = 0;
    }


    public byte[] getBuffer()
    {
        // Returns the live array, which is replaced whenever startMessage or prepare grows it.
        return buffer;
    }

    public int getPosition()
    {
        return writePos;
    }


    public void flush() throws PhoenixException
    {
        flushBuffer( 0, writePos );
    }
}
