package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

/**
 * A time or timestamp held as seconds plus nanos.
 */
public interface IntValue {

    long getSeconds();

    int getNanos();

    /** The first of the two ints of the binary form: the seconds. */
    int getPrimary();

    /** The second int of the binary form: the nanos. */
    int getSecondary();

    /** HH:mm:ss with the fraction digits the nanos need. */
    String toTimeString();
}
