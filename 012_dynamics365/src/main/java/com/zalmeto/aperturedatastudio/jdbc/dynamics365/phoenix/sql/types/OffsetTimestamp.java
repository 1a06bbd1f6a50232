package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.DateTimeValue;

/** A timestamp with the UTC offset it was given in (TIMESTAMP WITH TIME ZONE). */
public class OffsetTimestamp extends DateTimeValue
{
    public OffsetTimestamp(long epochSeconds, int nanos, int offsetSeconds)
    {
        super(epochSeconds, nanos, offsetSeconds);
    }
}
