package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BsonDocumentReader;

/**
 * Date-times (UTC milliseconds), timestamps (their seconds) and whole numbers (milliseconds) as
 * the engine's timestamp value (seconds since 1970 UTC and nanoseconds).
 */
public final class MongoDBAccessorToTimestamp extends MongoDBAccessor<TimestampValue> {
    public static final MongoDBAccessorToTimestamp INSTANCE = new MongoDBAccessorToTimestamp();

    private MongoDBAccessorToTimestamp() {
        super(java.sql.Types.TIMESTAMP);
    }

    @Override
    TimestampValue convert(byte t, byte[] b, int v, int len, MongoDBAccessorContext c) {
        switch (t) {
            case 9:
            case 18:
                return ofMillis(BsonDocumentReader.readInt64(b, v));
            case 16:
                return ofMillis(BsonDocumentReader.readInt32(b, v));
            case 17:
                return new TimestampValue(BsonDocumentReader.readInt64(b, v) >>> 32, 0, 0);
            default:
                throw unconvertible(t, "TIMESTAMP");
        }
    }

    private static TimestampValue ofMillis(long millis) {
        return new TimestampValue(Math.floorDiv(millis, 1000L), (int) Math.floorMod(millis, 1000L) * 1000000, 0);
    }
}
