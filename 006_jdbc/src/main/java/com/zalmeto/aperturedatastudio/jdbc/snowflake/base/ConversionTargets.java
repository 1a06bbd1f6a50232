package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

/**
 * How engine values become JDBC values: the number of fraction digits time and timestamp
 * values keep.
 */
public class ConversionTargets {

    /** Full precision: nine fraction digits. */
    public static final ConversionTargets DEFAULT = new ConversionTargets(9);

    public final int timeScale;

    public ConversionTargets(int timeScale) {
        this.timeScale = timeScale;
    }
}
