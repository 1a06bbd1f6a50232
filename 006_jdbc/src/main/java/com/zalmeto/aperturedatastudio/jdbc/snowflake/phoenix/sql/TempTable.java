package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.index.IndexScan;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.ColumnMap;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.CursorSource;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

/**
 * A table the engine fills while a query runs (HSQLDB's TableBase of a temporary kind): rows of a
 * remote table copied for a join or a sort, kept in memory in the store of the session.
 */
public class TempTable extends BatchStatementSpec {

    /** The kind of the table (HSQLDB's TableBase types, 2 for a result table). */
    public final int kind;

    public TempTable(Database database, Names.NameSpace name, int kind, ColumnType[] types, ColumnMap columns,
            int[] indexing) {
        super(name, columnsOf(columns), types, indexing);
        this.kind = kind;
    }

    private static ColumnInfo[] columnsOf(ColumnMap columns) {
        ColumnInfo[] list = new ColumnInfo[columns.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = (ColumnInfo) columns.get(i);
        }
        return list;
    }

    /** Makes the primary index the one on the given columns. */
    public synchronized void setIndexColumns(Session session, int[] columns) {
        indexMap = columns;
    }

    /** The index rows are looked up by. */
    public IndexScan getAccess() {
        return getPrimaryIndex();
    }

    /** A cursor over the rows held, in the order of the primary index. */
    public CursorSource openCursor(Session session) {
        return getPrimaryIndex().navigate(persistHandle);
    }
}
