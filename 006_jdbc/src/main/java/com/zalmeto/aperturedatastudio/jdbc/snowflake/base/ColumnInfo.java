package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

/**
 * The description of a parameter (or column) of a prepared statement: its type, mode (in, out
 * or both, as java.sql.ParameterMetaData codes), size and the table column it stands for.
 */
public class ColumnInfo extends ColumnMetadata {

    /** java.sql.ParameterMetaData parameterModeIn/InOut/Out. */
    public int mode;
    /** The table column behind the parameter, when known. */
    public Object tableInfo;
}
