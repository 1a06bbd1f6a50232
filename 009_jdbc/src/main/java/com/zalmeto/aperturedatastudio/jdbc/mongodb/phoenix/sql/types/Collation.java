package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;

/**
 * A collation that column types carry as their text traits: BINARY and NONE compare case
 * sensitively, UNICODE ignores case.
 */
public class Collation extends StringComparisonType {

    public static final Collation BINARY = new Collation(true);
    public static final Collation UNICODE = new Collation(false);
    public static final Collation NONE = new Collation(true);

    Collation(boolean caseSensitive) {
        super(caseSensitive);
    }

    /** A new case-sensitive collation that its holder may change. */
    public static Collation createDefault() {
        return new Collation(true);
    }
}
