package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.sql.Date;

/**
 * Parses date text of the form yyyy-mm-dd.
 */
public class DateParser {

    /** Code of a value that can't be converted. */
    static final int CONVERSION_ERROR = 15;

    /**
     * @return The date, at midnight of the local time zone.
     * @throws SchemaException when the text is not a date.
     */
    public static Date parse(String text) throws SchemaException {
        String value = text.trim();
        // A date-time keeps only its date part.
        int t = value.indexOf('T');
        if(t == -1)
            t = value.indexOf(' ');
        if(t != -1)
            value = value.substring(0, t);
        try {
            return Date.valueOf(value);
        }
        catch(IllegalArgumentException e) {
            throw ErrorFactory.create(CONVERSION_ERROR, text);
        }
    }
}
