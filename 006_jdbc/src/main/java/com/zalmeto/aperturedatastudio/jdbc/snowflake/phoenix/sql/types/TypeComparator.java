package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

/**
 * The collation character values of a type are compared by (HSQLDB's Collation as a type takes
 * it): the string comparator behind it.
 */
public final class TypeComparator {

    /** The collation a database starts with. */
    public static final TypeComparator DEFAULT_COMPARATOR = new TypeComparator(AbstractStringComparator.getDefault());

    public final AbstractStringComparator comparator;

    public TypeComparator(AbstractStringComparator comparator) {
        this.comparator = comparator;
    }
}
