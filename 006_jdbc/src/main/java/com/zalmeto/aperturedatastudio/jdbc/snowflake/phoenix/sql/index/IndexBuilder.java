package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.index;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.IndexRow;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Names;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.PersistHandle;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

/**
 * An index built row by row while a table's rows are read: each row read is added to the store
 * the index orders.
 */
public class IndexBuilder extends IndexScan {

    public IndexBuilder(Names.NameSpace name, long id, Object table, int[] columns, boolean[] descending,
            boolean[] nullsFirst, ColumnType[] types, boolean primaryKey, boolean unique, boolean constraint,
            boolean forward) {
        super(name, id, table, columns, descending, nullsFirst, types, primaryKey, unique, constraint, forward);
    }

    public void addIndexRow(Session session, PersistHandle store, IndexRow row) {
        store.addRow(session, row);
    }
}
