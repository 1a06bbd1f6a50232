package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

/** Binary data (the old subtype 2 without its inner length) and ObjectIds as bytes. */
public final class MongoDBAccessorToBlob extends MongoDBAccessor<byte[]> {
    public static final MongoDBAccessorToBlob INSTANCE = new MongoDBAccessorToBlob();

    private MongoDBAccessorToBlob() {
        super(java.sql.Types.VARBINARY);
    }

    @Override
    byte[] convert(byte t, byte[] b, int v, int len, MongoDBAccessorContext c) {
        if (t == 7) {
            return java.util.Arrays.copyOfRange(b, v, v + 12);
        }
        if (t != 5) {
            throw unconvertible(t, "VARBINARY");
        }
        int n = com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BsonDocumentReader.readInt32(b, v);
        int from = v + 5;
        if (b[v + 4] == 2) {
            n -= 4;
            from += 4;
        }
        return java.util.Arrays.copyOfRange(b, from, from + n);
    }
}
