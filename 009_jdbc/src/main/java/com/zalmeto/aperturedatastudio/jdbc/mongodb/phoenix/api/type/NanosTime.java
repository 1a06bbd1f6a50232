package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

/**
 * A value with nanosecond precision.
 */
public interface NanosTime
{
    /**
     * @return the nanoseconds.
     */
    int getNanos ();

    /**
     * @return the scale.
     */
    int getScale ();

    /**
     * @return the type name.
     */
    String getTypeName ();
}
