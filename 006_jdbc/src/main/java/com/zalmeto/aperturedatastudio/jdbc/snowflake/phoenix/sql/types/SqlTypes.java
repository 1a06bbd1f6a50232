package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

import java.sql.Types;

/**
 * Facts about java.sql.Types codes that DatabaseMetaData reports (as HSQLDB's Types gives them).
 */
public final class SqlTypes {

    private SqlTypes() {
    }

    /** Whether a WHERE clause can compare values of the type: not large objects and opaque types. */
    public static boolean isSearchable(int sqlType) {
        switch (sqlType) {
            case Types.BLOB:
            case Types.CLOB:
            case Types.NCLOB:
            case ColumnType.SQL_BLOB:
            case ColumnType.SQL_CLOB:
            case Types.JAVA_OBJECT:
            case Types.STRUCT:
            case Types.OTHER:
            case Types.ROWID:
                return false;
            default:
                return true;
        }
    }
}
