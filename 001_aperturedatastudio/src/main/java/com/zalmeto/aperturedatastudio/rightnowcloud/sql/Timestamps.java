package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.text.SimpleDateFormat;

/**
 * Text of instants for messages.
 */
public class Timestamps {

    /** The instant as yyyy-MM-dd HH:mm:ss.SSS in the local time zone. */
    public static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date(millis));
    }
}
