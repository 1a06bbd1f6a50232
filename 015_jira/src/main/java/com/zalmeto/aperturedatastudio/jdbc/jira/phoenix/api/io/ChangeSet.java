package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataEntity;

/**
 * Rows to write to a table: the operation (1 INSERT, 2 DELETE, 3 UPDATE, 4 UPSERT, 5 SELECT), the
 * columns given, their SQL types, and one array of column values per row. An insert may get the
 * key values the service generates written back into values.
 */
public class ChangeSet
{
    public final MetadataEntity table;
    public final int operation;
    public final ColumnMetadata[] columns;
    public final int[] types;
    public final Object[][] values;

    public ChangeSet(MetadataEntity table, int operation, ColumnMetadata[] columns, Object[][] values)
    {
        this.table = table;
        this.operation = operation;
        this.columns = columns;
        this.values = values;
        this.types = new int[columns.length];
        for (int i = 0; i < columns.length; i++)
            types[i] = columns[i].getTypeCode();
    }
}
