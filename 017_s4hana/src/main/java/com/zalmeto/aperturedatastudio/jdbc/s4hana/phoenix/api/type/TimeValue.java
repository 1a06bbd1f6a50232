package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.type;

/** A time of day: whole seconds since midnight plus nanoseconds. */
public abstract class TimeValue {
    protected final int seconds;
    protected final int nanos;

    protected TimeValue(int seconds, int nanos) {
        this.seconds = seconds;
        this.nanos = nanos;
    }

    public int getSeconds() {
        return seconds;
    }

    public int getNanos() {
        return nanos;
    }
}
