package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

/**
 * The text of the small whole numbers, made once: positiveStrings[i] is i for 0 to 7000 and
 * negativeStrings[i] is -i for 1 to 1000 (index 0 holds "0").
 */
public final class ShortStringCache {

    public static final String[] positiveStrings = new String[7001];
    public static final String[] negativeStrings = new String[1001];

    static {
        for (int i = 0; i < positiveStrings.length; i++) {
            positiveStrings[i] = Integer.toString(i);
        }
        for (int i = 0; i < negativeStrings.length; i++) {
            negativeStrings[i] = Integer.toString(-i);
        }
    }

    private ShortStringCache() {
    }
}
