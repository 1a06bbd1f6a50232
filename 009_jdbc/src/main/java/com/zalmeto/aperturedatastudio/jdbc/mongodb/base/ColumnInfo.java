package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

/** What the data source tells of one parameter of a prepared statement. */
public class ColumnInfo {
    public String typeName;
    public int type;
    public int nullable = java.sql.ParameterMetaData.parameterNullableUnknown;
    public String label;
    public int precision;
    public int scale;
    public boolean writable;
    public boolean signed;

    /** The parameter's java.sql.Types code. */
    public void setType(int type) {
        this.type = type;
    }
}
