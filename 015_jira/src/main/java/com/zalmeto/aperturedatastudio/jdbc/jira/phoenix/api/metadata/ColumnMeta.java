package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/**
 * A column of a result, as handed out by Result.getColumnMeta.
 */
public interface ColumnMeta
{
}
