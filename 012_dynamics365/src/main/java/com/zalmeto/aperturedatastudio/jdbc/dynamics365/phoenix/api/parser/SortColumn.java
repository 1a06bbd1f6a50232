package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.parser;

/** An item of a parsed ORDER BY: its kind (2: a column of the select list) and column index. */
public interface SortColumn
{
    int COLUMN_REFERENCE = 2;

    int getType();

    int getColumnIndex();
}
