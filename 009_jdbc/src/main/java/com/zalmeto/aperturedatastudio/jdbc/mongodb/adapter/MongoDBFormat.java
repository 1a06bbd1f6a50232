/*
 * Renders MongoDB 64-bit timestamp values according to the integer TimestampFormat connection
 * option. With format 1 the raw long is kept and the Value overload yields a BIGINT; every other
 * format yields VARCHAR text.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Value;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.ValueFactory;

import java.text.SimpleDateFormat;

public class MongoDBFormat
{
    public MongoDBFormat(MongoDBSession session)
    {
        this(session.getConfigOptions().getInteger("TimestampFormat").intValue());
    }

    MongoDBFormat(int timestampType)
    {
        this.timestampType = timestampType;
        // Kept in step with case 1 of formatTimestamp and with the BIGINT branch of the Value
        // overload.
        timestampAsLong = (1 == timestampType);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dateFormat.setTimeZone(StringUtils.TIME_ZONE);
    }

    private final int timestampType;
    private final boolean timestampAsLong;
    private final SimpleDateFormat dateFormat;

    public String formatTimestamp(long longValue)
    {
        // this is a mongodb timestamp (64 bit unsigned integer):
        // upper 32 bits are the seconds, lower 32 bits the increment
        int time = (int) (longValue >> 32);
        // Masking with the long constant keeps the low 32 bits before narrowing; for
        // 0x0000000500000003, time is 5 and inc is 3.
        int inc = (int) (longValue & 0xFFFFFFFFl);

        switch (timestampType)
        {
            case 1:
                return Long.toString(longValue);

            case 2:
                // With time 5 and inc 3 this gives "Timestamp(5, 3)".
                return String.format("Timestamp(%d, %d)", time, inc);

            case 3:
                // With time 5 and inc 3 this gives {"t":5, "i":3}.
                return String.format("{\"t\":%d, \"i\":%d}", time, inc);

            case 4:
                // The seconds are scaled to milliseconds and formatted in StringUtils.TIME_ZONE,
                // then the increment is appended after a comma.
                return String.format("%s, %d", dateFormat.format(1000L * time), inc);

            default:
                // Any unlisted format prints the bytes in reverse order as 16 hex digits:
                // 0x0000000500000003 becomes "0300000005000000".
                return String.format("%016X", Long.reverseBytes(longValue));
        }
    }

    public Value formatTimestamp(String name, long longValue)
    {
        if (timestampType == 1)
        {
            return ValueFactory.INSTANCE.ofBigInt(name, longValue);
        }
        return ValueFactory.INSTANCE.ofVarChar(name, formatTimestamp(longValue));
    }

    public boolean isTimestampLong()
    {
        return timestampAsLong;
    }
}
