package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

/** A time of day as seconds and nanoseconds, as the SQL layer holds it. */
public class SecondsAndNanos extends com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.SecondsAndNanos {
    public SecondsAndNanos(int seconds, int nanos) {
        super(seconds, nanos);
    }
}
