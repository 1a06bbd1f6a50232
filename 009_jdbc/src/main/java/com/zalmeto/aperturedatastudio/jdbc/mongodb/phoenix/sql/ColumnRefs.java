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

    /** The name of a schema object: the name, whether it was quoted, and the object type. */
    public static final class ColumnRef {
        public final String name;
        public final boolean isNameQuoted;
        public final int type;

        ColumnRef(String name, boolean isNameQuoted, int type) {
            this.name = name;
            this.isNameQuoted = isNameQuoted;
            this.type = type;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
