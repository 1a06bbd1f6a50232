package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.RequestBuffer;

/** Binary data of the generic subtype 0; null is sent as no bytes. */
class BinaryElement extends BsonElement
{
    private final byte[] data;

    BinaryElement(String fieldName, byte[] data)
    {
        super(fieldName);
        this.data = data == null ? new byte[0] : data;
    }

    @Override
    byte getType()
    {
        return BsonType.BINDATA_TYPE;
    }

    @Override
    int getValueLength()
    {
        return 4 + 1 + data.length;
    }

    @Override
    void writeValue(RequestBuffer buf)
    {
        buf.writeInt(data.length);
        buf.writeByte((byte) 0);
        buf.writeBytes(data, data.length);
    }
}
