package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

/** How a value is made: as its own kind (DEFAULT) or as its text (TEXT). */
public final class DataFormat {
    public static final int DEFAULT = 0;
    public static final int TEXT = 1;

    private DataFormat() {
    }
}
