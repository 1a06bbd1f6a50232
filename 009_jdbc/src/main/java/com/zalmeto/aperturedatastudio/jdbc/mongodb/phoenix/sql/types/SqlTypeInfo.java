package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;

import java.sql.Types;

/**
 * Facts about JDBC type codes as DatabaseMetaData reports them.
 */
public final class SqlTypeInfo {

    private SqlTypeInfo() {
    }

    /** False for the large-object and structured types, which a WHERE clause cannot compare. */
    public static boolean isSearchable(int jdbcType) {
        switch (jdbcType) {
            case Types.BLOB:
            case Types.CLOB:
            case Types.NCLOB:
            case Types.LONGVARBINARY:
            case Types.ARRAY:
            case Types.STRUCT:
            case Types.JAVA_OBJECT:
                return false;
            default:
                return true;
        }
    }
}
