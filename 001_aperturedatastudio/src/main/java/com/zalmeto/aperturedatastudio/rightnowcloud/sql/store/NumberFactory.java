package com.zalmeto.aperturedatastudio.rightnowcloud.sql.store;

import java.sql.Date;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Boxes the values the engine keeps, sharing the boxes of small numbers and
 * of repeated strings.
 */
public class NumberFactory {

    private static final int CACHE_LOW = -128;
    private static final int CACHE_HIGH = 1024;
    private static final Integer[] integers = new Integer[CACHE_HIGH - CACHE_LOW + 1];
    private static final ConcurrentHashMap<String, String> strings = new ConcurrentHashMap<String, String>();
    private static final int MAX_POOLED_STRINGS = 10000;

    static {
        for(int i = CACHE_LOW; i <= CACHE_HIGH; i++)
            integers[i - CACHE_LOW] = Integer.valueOf(i);
    }

    public static Integer create(int value) {
        if(value >= CACHE_LOW && value <= CACHE_HIGH)
            return integers[value - CACHE_LOW];
        return Integer.valueOf(value);
    }

    public static Integer valueOf(int value) {
        return create(value);
    }

    public static Integer toInteger(int value) {
        return create(value);
    }

    public static Integer of(int value) {
        return create(value);
    }

    public static Boolean of(boolean value) {
        return Boolean.valueOf(value);
    }

    public static Boolean toBoolean(boolean value) {
        return Boolean.valueOf(value);
    }

    public static Object box(int value) {
        return create(value);
    }

    public static Object box(long value) {
        return Long.valueOf(value);
    }

    public static Object box(boolean value) {
        return Boolean.valueOf(value);
    }

    public static String box(String value) {
        return parse(value);
    }

    /** The date of the epoch milliseconds. */
    public static Date toDate(long millis) {
        return new Date(millis);
    }

    /** The shared instance of an equal string; null stays null. */
    public static String parse(String value) {
        if(value == null)
            return null;
        String pooled = strings.get(value);
        if(pooled != null)
            return pooled;
        if(strings.size() >= MAX_POOLED_STRINGS)
            strings.clear();
        pooled = strings.putIfAbsent(value, value);
        return pooled == null ? value : pooled;
    }
}
