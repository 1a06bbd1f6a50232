/*
 * Holds one column's description and copies it into a seven-slot row, in this order: ordinal,
 * name, type name, size, nullability, remarks and default value.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

public class ColumnInfo {
    private final String columnName;
    private final String typeName;
    private final int size;
    private final String remarks;
    private final boolean nullable;
    /**
     * This is the only field that is not final, so setDefaultValue can fill it after construction.
     */
    private String defaultValue;

    public ColumnInfo(String name, String typeName, int size, boolean nullable, String remarks, String defaultValue) {
        this.columnName = name;
        this.typeName = typeName;
        this.size = size;
        this.nullable = nullable;
        this.remarks = remarks;
        this.defaultValue = defaultValue;
    }

    /**
     * row must have at least seven slots. index is 0-based and is stored as index + 1, so the
     * first column gets ordinal 1.
     */
    public void fillRow(int index, Object[] row) {
        row[0] = index+1;// OrdinalPos
        row[1] = columnName;// ColName
        row[2] = typeName;// TypeName
        row[3] = size;// TypeSize
        row[4] = nullable;
        row[5] = remarks;
        row[6] = defaultValue; // DefaultVal
    }

    /**
     * The column name serves as the key.
     */
    public String getKey(){
        return this.columnName;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
