package com.zalmeto.aperturedatastudio.jdbc.redshift.base;

/**
 * The columns of a metadata result: their names and java.sql.Types codes.
 */
public class ColumnOptions
{
    final String[] names;
    final int[] types;

    public ColumnOptions(String[] names, int[] types)
    {
        this.names = names;
        this.types = types;
    }
}
