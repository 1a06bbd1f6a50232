package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.convert;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;

/** Writes SQL values as the text a REST service reads: numbers plain, dates and times in ISO 8601. */
public final class ValueConverter
{
    private static final ValueConverter INSTANCE = new ValueConverter();

    private ValueConverter()
    {
    }

    public static ValueConverter getInstance()
    {
        return INSTANCE;
    }

    /** The text of value; null stays null. */
    public String toText(Object value)
    {
        if (value == null)
            return null;
        if (value instanceof BigDecimal)
            return ((BigDecimal) value).toPlainString();
        if (value instanceof Timestamp)
            return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(((Timestamp) value).toLocalDateTime());
        if (value instanceof Date)
            return ((Date) value).toLocalDate().toString();
        if (value instanceof Time)
            return ((Time) value).toLocalTime().toString();
        if (value instanceof byte[])
            return java.util.Base64.getEncoder().encodeToString((byte[]) value);
        return value.toString();
    }
}
