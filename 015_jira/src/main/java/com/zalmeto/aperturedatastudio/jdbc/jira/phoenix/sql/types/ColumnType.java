package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.types;

/**
 * The SQL type of a stored column.
 */
public class ColumnType
{
    /** The SQL type code (java.sql.Types). */
    public final int sqlType;

    public ColumnType(int sqlType)
    {
        this.sqlType = sqlType;
    }
}
