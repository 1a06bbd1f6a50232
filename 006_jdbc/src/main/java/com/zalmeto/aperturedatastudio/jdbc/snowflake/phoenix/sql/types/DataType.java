package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

/**
 * The engine type of a column whose type the native driver reports as a java.sql.Types code.
 */
public class DataType extends ColumnType {

    private DataType(int typeCode) {
        super(typeCode);
    }

    /** The engine type of a java.sql.Types code, at the type's default precision. */
    public static DataType fromJdbcType(int sqlType) {
        return new DataType(toTypeCode(sqlType));
    }
}
