package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.RequestBuffer;

/**
 * OP_GET_MORE, for servers without OP_MSG: the next batch of an open cursor.
 */
class LegacyGetMoreRequest extends RequestMessage
{
    private final byte[] namespace;
    private final long cursorId;
    private final int numberToReturn;

    /** @param namespace "database.collection" in UTF-8, without a terminating zero */
    LegacyGetMoreRequest(byte[] namespace, long cursorId, int numberToReturn)
    {
        opCode = BsonType.OP_GET_MORE;
        this.namespace = namespace;
        this.cursorId = cursorId;
        this.numberToReturn = numberToReturn;
    }

    @Override
    int computeLength()
    {
        length = 4 + namespace.length + 1 + 4 + 8;
        return length;
    }

    @Override
    public void write(RequestBuffer writer)
    {
        writer.writeInt(opCode);
        writer.writeInt(0);
        writer.writeBytes(namespace, namespace.length);
        writer.writeByte((byte) 0);
        writer.writeInt(numberToReturn);
        writer.writeLong(cursorId);
    }
}
