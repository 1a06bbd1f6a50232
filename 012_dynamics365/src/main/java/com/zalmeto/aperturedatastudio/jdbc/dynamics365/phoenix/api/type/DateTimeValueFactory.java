package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type;

/** Makes the value objects of date/time and binary types. */
public final class DateTimeValueFactory
{
    private DateTimeValueFactory()
    {
    }

    public static DateTimeValue create(long epochSeconds, int nanos, int offsetSeconds)
    {
        return new DateTimeValue(epochSeconds, nanos, offsetSeconds);
    }

    public static BinaryValue wrapBinary(byte[] bytes)
    {
        return new BinaryValue(bytes);
    }
}
