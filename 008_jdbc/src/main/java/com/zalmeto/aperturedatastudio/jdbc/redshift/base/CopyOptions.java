package com.zalmeto.aperturedatastudio.jdbc.redshift.base;

/**
 * The target of a bulk copy: a table and its column list ("*" for all columns).
 */
public interface CopyOptions
{
    String getTableName();

    String getColumnList();
}
