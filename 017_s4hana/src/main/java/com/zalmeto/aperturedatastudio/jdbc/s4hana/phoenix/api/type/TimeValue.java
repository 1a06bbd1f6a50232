package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.type;

/** A time of day: whole seconds since midnight plus nanoseconds; the SQL engine's TIME value. */
public abstract class TimeValue extends com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimeValue {

    protected TimeValue(int seconds, int nanos) {
        super(seconds, nanos);
    }
}
