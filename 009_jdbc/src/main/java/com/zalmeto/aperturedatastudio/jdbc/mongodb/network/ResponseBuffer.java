package com.zalmeto.aperturedatastudio.jdbc.mongodb.network;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.Transliterator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BsonDocumentReader;

import java.io.InputStream;

/**
 *     This is an abstract base class for the handling of a single response to a Mongo database packet request. <p>
 *
 *     It handles the reading of the opcodes header. It handles the processing of the response even if the results
 *     are compressed. It also can return a transliterator to process the contents via the BsonDocumentReader read function. <br>
 *     It maintains a fill buffer section with read and write pointers to allow the creation of specific format conversions.
 *     (eg. readByte(), readInt(), readLong() etc.)
 **/


public abstract class ResponseBuffer
{
    @SuppressWarnings("unused")
    private static String footprint = "$Revision$";


    /*
     * Fields
     */

    public InputStream inputStream;			// connections inputstream
    public SocketConnection connection; 		// connection for this buffer
    public byte[] buffer; 				// local buffer

    public int readPos;				// buffer read position
    public int writePos;				// buffer write position
    public int bytesRead;				// total bytes read from the source for a call


    /*
     * Constants
     */
    private static final int DEFAULT_BUFFER_SIZE = 4096;


    /*
     * Constructor
     */

    protected ResponseBuffer(SocketConnection connection, int bufferSize)
    {
        // bufferSize is given in KB, and the buffer is never smaller than 4096 bytes. For example,
        // 2 gives 2048, which is raised to 4096, while 8 gives 8192.
        int minSize	= bufferSize * 1024;
        buffer 		= new byte[ minSize < DEFAULT_BUFFER_SIZE ? DEFAULT_BUFFER_SIZE : minSize ];
        this.connection = connection;

        try
        {
            inputStream = connection.socket.getInputStream();
        }
        catch( Exception e ){}
    }


    /*
     * Members
     */


    public Transliterator getTransliterator()
    {
        return connection.bufferPool;
    }

    /**
     * Call this before each response. skipRemainder compares bytesRead with messageLength, so a
     * stale count would make it skip the wrong amount.
     */
    public void resetPositions()
    {
        writePos	= 0;
        readPos		= 0;
        bytesRead	= 0;
    }

    /**
     * This function will read a set amount of raw bytes from the data source.
     *
     * @param	outbuffer		Array to receive data to
     * @param	offset			Offset into the destination array to place the data
     * @param	length			Number of bytes to read
     *
     * @return				Number of bytes actually read
     *
     * @throws PhoenixException	I/O error
     */

    abstract protected int readRaw( byte[] outbuffer, int offset, int length ) throws PhoenixException;

    abstract protected void skipSource( int bytes ) throws PhoenixException;

    /**
     * Will read from the data source to be added to the current buffer.
     *
     * @param	bytesRequired	Minimum number of new bytes required in the buffer
     *
     * @throws PhoenixException	I/O error
     */

    public void fill( int bytesRequired) throws PhoenixException
    {
        /*
         * Copy any outstanding bytes to the front of the buffer
         */

        int outstanding = writePos - readPos;
        // This local shadows the field of the same name. The field total is updated by readRaw
        // itself.
        int bytesRead = 0;

        if ( outstanding > 0)
        {
            // See if we need to shuffle the contents to the front of the buffer

            if ( 0 != readPos)
            {
                // Moving the unread bytes to the front leaves the most room for the reads below.
                System.arraycopy( buffer, readPos, buffer, 0, outstanding);

                readPos     = 0;
                writePos    = outstanding;
            }

            // bytesRequired counts the bytes that must be available in total, so bytes already
            // buffered count towards it. For example, fill(4) with 2 outstanding reads at least 2
            // more.
            bytesRequired -= outstanding;
        }
        else
        {
            readPos     = 0;
            writePos    = 0;
        }

        // Read as many bytes as possible to fill the rest of the buffer

        for ( int total = 0; total < bytesRequired; total += bytesRead)
        {
            // Each read asks for all the remaining space, so it may bring in more than required.
            // The loop stops only once the required count is reached.
            bytesRead = readRaw( buffer, writePos, buffer.length - writePos);
            writePos += bytesRead;
        }
    }


    /**
     * Skips readPos ahead allowing for the current buffer contents before skipping any more on the source connection
     *
     * @param	amount		Amount of bytes to skip
     *
     * @throws      PhoenixException
     */

    public void skip( int amount ) throws PhoenixException
    {
        final int availble = (writePos-readPos);

        // When enough bytes are buffered, only readPos moves and the source is left untouched.
        if ( amount <= availble )
        {
            readPos += amount;
        }
        else
        {
            // We are dumping the whole buffer
            // (If there were other stored buffers would need adding along with this amount but we currently only require one)

            final int skipAmount = amount - availble;

            // dump this buffer
            writePos = 0;
            readPos = 0;

            // and read the other source
            skipSource( skipAmount );
        }
    }


    /*
     * Read the given amount of bytes into the given array, refilling the buffer from the source as needed.
     *
     */


    public int readBytes( byte[] dest, int offset, int len)
            throws PhoenixException
    {
        // This always returns len and never a short count. It keeps reading until the whole range
        // is filled or readRaw throws.
        int bytesRequired = len;

        while ( bytesRequired > 0)
        {
            int outstanding = writePos - readPos;

            if ( bytesRequired > outstanding)
            {
                System.arraycopy( buffer, readPos, dest, offset, outstanding);

                offset += outstanding;
                bytesRequired -= outstanding;
                readPos += outstanding;

                // Each refill asks for at most one buffer's worth, so a request larger than the
                // buffer is served across several fills.
                fill( bytesRequired < buffer.length ? bytesRequired : buffer.length );
            }
            else
            {
                System.arraycopy( buffer, readPos, dest, offset, bytesRequired);

                readPos += bytesRequired;
                bytesRequired = 0;
            }
        }

        return len;
    }

    public byte readByte( ) throws PhoenixException
    {
        int curReadPos = readPos;
        int available = ( writePos - curReadPos);
        // fill never replaces the array, so this reference stays valid. readPos is read again
        // because fill may move the unread bytes to offset 0.
        byte[] source = buffer;

        // If there are 0 bytes, try and get some more

        if ( available < 1)
        {
            fill( 1);
            curReadPos = readPos;
        }

        readPos++;
        return source[ curReadPos];
    }


    public int readInt( ) throws PhoenixException
    {
        int curReadPos = readPos;
        int available = ( writePos - curReadPos);
        byte[] source = buffer;

        // If there are not enough bytes, try and get some more

        if ( available < 4)
        {
            fill( 4);
            curReadPos = readPos;
        }

        readPos += 4;

        // Little-endian, with byte 0 least significant. The top byte is not masked, so its sign
        // carries into the result. For example, 01 00 00 00 gives 1 and FF FF FF FF gives -1.
        return ((source[ curReadPos + 3] << 24) | ((source[ curReadPos + 2] & 0xff) << 16) | ((source[ curReadPos + 1] & 0xff) << 8) | (source[ curReadPos] & 0xff));
    }

    public long readLong( ) throws PhoenixException
    {
        int curReadPos = readPos;
        int available = ( writePos - curReadPos);
        byte[] source = buffer;

        // If there are not enough bytes, try and get some more

        if ( available < 8)
        {
            fill( 8);
            curReadPos = readPos;
        }

        readPos += 8;

        // Same little-endian layout over 8 bytes. For example, 02 00 00 00 00 00 00 00 gives 2.
        return (((long)source[ curReadPos + 7]) << 56l) |
                (((long)(source[ curReadPos + 6] & 0xff)) << 48l) |
                (((long)(source[ curReadPos + 5] & 0xff)) << 40l) |
                (((long)(source[ curReadPos + 4] & 0xff)) << 32l) |
                (((long)(source[ curReadPos + 3] & 0xff)) << 24l) |
                (((long)(source[ curReadPos + 2] & 0xff)) << 16l) |
                (((long)(source[ curReadPos + 1] & 0xff)) << 8l) |
                (((long)(source[ curReadPos ] & 0xff)));
    }

    /*
     * This will read the response header packet and set up the state of the buffer
     *
     * This will return the opcode that the message is in response to or the 2012 for compressed responses
     */

    public int readHeader( int requestedOpCode, int requestID ) throws PhoenixException
    {
        // All four header fields are read before any check, so messageLength is already set when
        // throwError dumps the rest of the message. In the MongoDB wire protocol this length
        // includes the 16-byte header.
        messageLength = readInt();

        readInt();      // request id of the response itself, not checked

        int respID = readInt();

        int opCode = readInt();

        if ( requestID != respID )
        {
            throwError( 10203 );    // Response ID does not match Request ID
        }


        if (( opCode != requestedOpCode ) && ( opCode != 2012 ))
        {
            throwError( 10202 );    // Response OPCODE does not match Request OPCODE
        }

        return opCode;
    }

    /**
     * Set by readHeader. skipRemainder uses it with bytesRead to work out how many bytes of the
     * message are still on the source.
     */
    public int messageLength;

    public void accept( BsonDocumentReader reader ) throws PhoenixException
    {
        reader.read(this);
    }

    private void throwError( int code ) throws PhoenixException
    {
        // dump the whole message this is so currently disposing of the current buffer also

        skipRemainder();
        // Skipping the rest of the message before throwing keeps the stream aligned on the next
        // message's header.
        throw ExceptionFactory.error( code );
    }

    public void skipRemainder() throws PhoenixException
    {
        // Buffered bytes are discarded first, so skip finds none available and passes the whole
        // amount to skipSource. For example, messageLength 100 with bytesRead 60 dumps 40 bytes
        // from the source.
        readPos = writePos;
        int amountToDump = messageLength - bytesRead;

        if ( amountToDump != 0 )
        {
            skip( amountToDump );
        }

        // This leaves the buffer empty even when nothing was left on the source.
        readPos = writePos;
    }
}
