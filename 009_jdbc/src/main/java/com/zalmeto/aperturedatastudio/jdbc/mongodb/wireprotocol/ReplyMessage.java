/*
 * Parses the header of a server reply from a ResponseBuffer and turns a query-failure reply into
 * an exception. readReply first passes an OP_COMPRESSED (2012) message through the session's
 * compressor, which returns the inner opcode, and then reads either an OP_MSG (2013) header or a
 * legacy OP_REPLY header. It stores the flags, cursor id and row count for getCursorId and the
 * caller. readHeader reads the same fields without decompressing or checking for failure. The
 * class only reads, so its RequestMessage length and write methods do nothing.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBError;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.RequestBuffer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.ResponseBuffer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.LoadException;

class ReplyMessage extends RequestMessage
{
    static String footprint = "$Revision$";

    MongoDBSession          session;
    private final MongoDBError    errorFactory;

    ReplyMessage(MongoDBSession session, ResponseBuffer input, MongoDBError errorFactory)
        throws PhoenixException
    {
        this.session = session;
        this.errorFactory = errorFactory;
        this.input = input;
    }
    
    public long getCursorId()
    {
        return cursorId;
    }
    
    // -----------------------------------------------------------------------
    // Instance Variables
    // -----------------------------------------------------------------------
    private int flags;
    private long cursorId;
    private int numberReturned;
    private ResponseBuffer  input;
    
    private static final    int         QUERY_FAILURE_FLAG = 2;

    private static final byte[] errKey = {
        '$', 'e', 'r', 'r' };
    private static final byte[] codeKey = {
        'c','o','d','e' };

    /**
     * Returns how many documents follow the header. For OP_MSG only the flag word and the one
     * section-kind byte are consumed, and the count is fixed at 1. For OP_REPLY the cursor id, the
     * skipped startingFrom and numberReturned are read in that order, which leaves the buffer at
     * the first document.
     */
    int readReply(int opCode)
        throws PhoenixException
    {
        if (opCode == 2012)
        {
            opCode = session.getCompressor().decompress(input);
        }
        flags = input.readInt();
        if (opCode == 2013)
        {
            input.readByte();
            numberReturned = 1;
        }
        else
        {
            cursorId = input.readLong();
            input.skip(4);  // starting From
            numberReturned = input.readInt();
        }
        
        // QueryFailure is bit value 2 in the OP_REPLY flags; the single returned document then
        // holds $err and, optionally, code, which become a bsonError. If $err is absent or cannot
        // be decoded, the exception numbered 10209 is thrown instead.
        if (0 != (flags & QUERY_FAILURE_FLAG))
        {
            BsonDocumentReader reader = new BsonDocumentReader();
            input.accept(reader);
            int keyPos[] = reader.findKey(errKey);
            if (null != keyPos)
            {
                try
                {
                    byte    buffer[] = reader.getBuffer();
                    
                    BsonDocumentReader.readInt32(buffer, keyPos[1]);
                    
                    // The string value starts after its 4-byte length prefix, and keyPos[2]-5
                    // removes that prefix and the trailing null from the value length.
                    String error = input.connection.bufferPool.decode(buffer, keyPos[1]+4, keyPos[2]-5);

                    keyPos = reader.findKey(codeKey);
                    int code = 0;
                    if (null != keyPos)
                    {
                        code = BsonDocumentReader.readInt32(reader.getBuffer(), keyPos[1]);
                    }
                      
                    throw errorFactory.bsonError("Request FAILED with error: " + error + ".", code);
                }
                catch (LoadException e)
                {
                }
            }
                
            throw ExceptionFactory.newException(10209);
        }
        return numberReturned;
    }
    
    /**
     * Parses the header the same way as readReply but for a body that is already uncompressed, and
     * it leaves the failure flag unchecked.
     */
    int readHeader(int opCode)
        throws PhoenixException
    {
        flags = input.readInt();
        if (opCode == 2013)
        {
            input.readByte();
            numberReturned = 1;
        }
        else
        {
            cursorId = input.readLong();
            input.skip(4);  // starting From
            numberReturned = input.readInt();
        }
        
        return numberReturned;
    }

    @Override
    int computeLength()
    {
        length = 0;
        return length;
    }

    @Override
    public void write(RequestBuffer out)
    {
        // Should not be called
    }
}
