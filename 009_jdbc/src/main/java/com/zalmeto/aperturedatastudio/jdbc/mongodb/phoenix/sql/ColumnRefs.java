package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

/**
 * Names of the engine's built-in schema objects, such as collations (HSQLDB's
 * HsqlNameManager.newInfoSchemaObjectName).
 */
public final class ColumnRefs {

    private ColumnRefs() {
    }

    /** A name of an object of the given schema-object type (15 is a collation). */
    public static ColumnRef newColumnRef(String name, boolean isNameQuoted, int type) {
        return new ColumnRef(name, isNameQuoted, type);
    }

    /** The name of a schema object made by newColumnRef. */
    public static final class ColumnRef extends com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ColumnRef {

        ColumnRef(String name, boolean isNameQuoted, int type) {
            super(name, isNameQuoted, type);
        }
    }
}
