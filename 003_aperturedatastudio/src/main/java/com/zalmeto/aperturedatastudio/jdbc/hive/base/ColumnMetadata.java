package com.zalmeto.aperturedatastudio.jdbc.hive.base;

/** The description of one result column; also the buffer sizing its reader uses. */
public class ColumnMetadata extends BufferOptions {
    public String catalogName = "";
    public String schemaName = "";
    public String tableName = "";
    public String name;
    public String label;
    public String typeName;
    public int type;
    public int sqlType;
    public int precision;
    public int scale;
    public int displaySize;
    public int nullable = java.sql.ResultSetMetaData.columnNullableUnknown;
    public boolean caseSensitive;
    public boolean signed = true;

    public ColumnMetadata() {
    }

    public ColumnMetadata(String name, int sqlType, String typeName, int precision) {
        this.name = this.label = name;
        setType(sqlType);
        this.typeName = typeName;
        this.precision = this.displaySize = precision;
    }

    public void setType(int sqlType) {
        this.type = sqlType;
        this.sqlType = sqlType;
    }

    @Override
    public int getDefaultStringSize() {
        return precision > 0 ? precision : 256;
    }
}
