package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * A date or timestamp: seconds since 1970-01-01 00:00:00 UTC plus nanos, and the zone offset in
 * seconds of a value that carries one. It is the engine's TimestampValue as the data layer reads
 * it, so the engine compares and stores the values the adapters deliver.
 */
public final class LongValue extends com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampValue {

    public LongValue(long seconds, int nanos, int zone) {
        super(seconds, nanos, zone);
    }

    /** The seconds, as getSeconds. */
    public long asLong() {
        return getSeconds();
    }

    /** The date part, yyyy-MM-dd, in the value's own zone. */
    public String asString() {
        return LocalDateTime.ofEpochSecond(getSeconds() + getZone(), 0, ZoneOffset.UTC).toLocalDate().toString();
    }

    public String getTypeName() {
        return getZone() == 0 ? "TIMESTAMP" : "TIMESTAMP WITH TIME ZONE";
    }

    @Override
    public String toString() {
        return ValueFormatter.timestampToString(this);
    }
}
