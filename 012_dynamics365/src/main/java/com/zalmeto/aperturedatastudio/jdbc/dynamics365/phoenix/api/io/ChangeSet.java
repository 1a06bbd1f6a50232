package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io;

import java.util.ArrayList;
import java.util.List;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Field;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.SqlTable;

/**
 * The rows of one INSERT (1), DELETE (2) or UPDATE (3) on a table: the columns given, the key
 * columns, and a row of values per changed row. Rows that fail are recorded as row errors; values
 * the service generates (keys) are written back into the rows.
 */
public class ChangeSet
{
    public static final int INSERT = 1;
    public static final int DELETE = 2;
    public static final int UPDATE = 3;

    public final SqlTable table;
    public final int operationType;
    public final Field[] columns;
    public final Field[] keyColumns;
    /** One entry per key column. */
    public final Object[] keys;
    public final Object[][] rows;
    /** The rows, by the other name the change requests use. */
    public final Object[][] values;
    private final Object source;
    private final List<RowError> rowErrors = new ArrayList<>();

    public ChangeSet(SqlTable table, int operationType, Field[] columns, Field[] keyColumns, Object[][] rows, Object source)
    {
        this.table = table;
        this.operationType = operationType;
        this.columns = columns;
        this.keyColumns = keyColumns;
        this.keys = keyColumns;
        this.rows = rows;
        this.values = rows;
        this.source = source;
    }

    /** The statement the rows came from, named in row errors. */
    public Object getSource()
    {
        return source;
    }

    public Object getRowSource()
    {
        return source;
    }

    public void addRowError(RowError error)
    {
        rowErrors.add(error);
    }

    public List<RowError> getRowErrors()
    {
        return rowErrors;
    }
}
