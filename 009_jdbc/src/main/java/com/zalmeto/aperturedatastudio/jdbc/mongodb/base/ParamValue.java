package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

/** The description of one column of a row: its JDBC type, sizes, names and properties. */
public class ParamValue {
    public int sqlType;
    public int precision;
    public int displaySize;
    public int scale;
    public String name;
    public String columnLabel;
    public String typeName;
    public String tableName;
    public String schemaName;
    public String catalogName;
    /** ResultSetMetaData nullability (columnNoNulls, columnNullable, columnNullableUnknown). */
    public int nullability = java.sql.ResultSetMetaData.columnNullableUnknown;
    public boolean autoIncrement;
    public boolean caseSensitive;
    public boolean searchable = true;
    public boolean signedFlag;
    public boolean readOnly;
    public boolean writable;

    public ParamValue() {
    }

    public ParamValue(int sqlType) {
        this.sqlType = sqlType;
    }
}
