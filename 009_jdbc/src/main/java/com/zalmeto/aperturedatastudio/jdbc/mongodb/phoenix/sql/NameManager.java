package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

/**
 * Names the engine makes itself (HSQLDB's HsqlNameManager).
 */
public final class NameManager {

    /** The schema-object type of a column name. */
    static final int COLUMN = 9;

    private final java.util.concurrent.atomic.AtomicLong serial = new java.util.concurrent.atomic.AtomicLong();

    NameManager() {
    }

    /** A new name for a work table of a statement: SYSTEM_SUBQUERY with a number. */
    public ColumnRef newTempName() {
        return new ColumnRef("SYSTEM_SUBQUERY_" + serial.incrementAndGet(), false, 3);
    }

    /** A new name of the type for an object of the parent, in the schema: prefix_number. */
    public ColumnRef newName(String prefix, ColumnRef parent, ColumnRef schema, int type) {
        ColumnRef name = new ColumnRef("SYS_" + prefix + "_" + (parent == null ? "" : parent.name + "_") + serial.incrementAndGet(), false, type);
        name.table = schema;
        return name;
    }

    /** The name of an unnamed column at the zero-based index: C1, C2 ... */
    public static ColumnRef fromIndex(int index) {
        return new ColumnRef("C" + (index + 1), false, COLUMN);
    }
}
