package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.sql.types;

import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.type.TimeValue;

/** The SQL TIME value. */
public class SqlTime extends TimeValue {
    private boolean normalized;

    public SqlTime(int seconds, int nanos) {
        super(seconds, nanos);
    }

    /** Marks whether the value is known to lie within one day. */
    public void setNormalized(boolean normalized) {
        this.normalized = normalized;
    }

    public boolean isNormalized() {
        return normalized;
    }
}
