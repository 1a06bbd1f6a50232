package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.RequestBuffer;

/**
 * Elements for string values that stand for another BSON type. ObjectIds are read as 24 hex
 * digits, so a string of exactly 24 hex digits is sent back as an ObjectId.
 */
final class ElementFactory
{
    private ElementFactory()
    {
    }

    /** The element value stands for, or null when it is an ordinary string. */
    static BsonElement fromString(String fieldName, String value)
    {
        if (value.length() != 24) {
            return null;
        }
        byte[] id = new byte[12];
        for (int i = 0; i < 24; i += 2) {
            int hi = Character.digit(value.charAt(i), 16);
            int lo = Character.digit(value.charAt(i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            id[i / 2] = (byte) ((hi << 4) | lo);
        }
        return new ObjectIdElement(fieldName, id);
    }

    private static final class ObjectIdElement extends BsonElement
    {
        private final byte[] id;

        ObjectIdElement(String fieldName, byte[] id)
        {
            super(fieldName);
            this.id = id;
        }

        @Override
        byte getType()
        {
            return BsonType.OBJECTID_TYPE;
        }

        @Override
        int getValueLength()
        {
            return 12;
        }

        @Override
        void writeValue(RequestBuffer buf)
        {
            buf.writeBytes(id, 12);
        }
    }
}
