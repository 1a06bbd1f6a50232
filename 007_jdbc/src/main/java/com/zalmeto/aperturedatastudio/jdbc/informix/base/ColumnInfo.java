package com.zalmeto.aperturedatastudio.jdbc.informix.base;

import java.sql.JDBCType;

/**
 * A column of a result: its JDBC type (java.sql.Types).
 */
public class ColumnInfo {
    public int dataType;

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
