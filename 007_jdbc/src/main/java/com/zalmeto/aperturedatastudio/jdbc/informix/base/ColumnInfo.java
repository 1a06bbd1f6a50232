package com.zalmeto.aperturedatastudio.jdbc.informix.base;

import java.sql.JDBCType;

/**
 * A column of a result: its JDBC type (java.sql.Types); for a server's column also its name, the
 * server's type and length.
 */
public class ColumnInfo {
    public int dataType;
    public String columnName;
    public int serverType;
    public int length;

    public ColumnInfo(int dataType) {
        this.dataType = dataType;
    }

    public String getTypeName() {
        try {
            return JDBCType.valueOf(dataType).getName();
        } catch (IllegalArgumentException e) {
            return JDBCType.OTHER.getName();
        }
    }
}
