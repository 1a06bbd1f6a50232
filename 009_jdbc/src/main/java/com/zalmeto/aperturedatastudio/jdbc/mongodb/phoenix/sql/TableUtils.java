package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.IntUtil;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

/**
 * Static helper methods for particular {@link BaseTable} types.
 * 
 */
public class TableUtils {

    static BaseTable createSingleColumnTable(Catalog catalog, ColumnRef tableRef, int primaryOb, ColumnRef columnRef,
            SqlTypes type) {
        // The single column is made the key, at position 0.
        QueryTable table = new QueryTable(catalog, tableRef, primaryOb);
        table.addColumn(new ColumnInfo(columnRef, type, false, true, null));
        table.setIndex(table.getName(), new int[] { 0 }, true);
        return table;
    }

    /**
     * Initializes the index and the row index of a table.
     * 
     * @param fill
     *            True to build identity key columns over all columns.
     * @param indexed
     *            True to use those keys for the table index and the table's
     *            own index as the row index.
     */
    static void initTable(BaseTable table, boolean fill, boolean indexed) {
        // indexes for indexed and hashed tables
        int[] keys = null;
        if (fill) {
            keys = new int[table.getColumnCount()];
            IntUtil.fillIdentity(keys);
        }

        // Example: 3 columns with fill gives keys {0, 1, 2}. indexed without fill leaves the index
        // keys null. Unlike QueryTable.initIndexes, setIndex is always called here.
        int[] rowKeys = indexed ? keys : null;
        table.setIndex(null, rowKeys, false);
        if (indexed)
            table.rowIndex = table.indexHelper();
        else if (fill)
            table.rowIndex = table.buildIndex(null, keys);
    }

    /**
     * Adds columns named by their position to a table.
     */
    public static void addColumns(BaseTable table, SqlTypes[] columnTypes) {
        for (int i = 0; i < columnTypes.length; i++) {
            // Names come from the column position through NameManager.fromIndex.
            table.addColumn(new ColumnInfo(NameManager.fromIndex(i), columnTypes[i], true, false, null));
        }
    }

    /**
     * Adds named columns to a table.
     */
    public static void addNamedColumns(BaseTable table, ColumnRef[] refs, SqlTypes[] types) {
        // Construct columns
        for (int i = 0; i < refs.length; i++) {
            ColumnRef ref = refs[i];
            // Each ref is resolved against the table ref first. finishColumns runs once after all
            // columns are added.
            ref = table.database.refResolver.resolve(table.getName(), ref);
            table.addColumn(new ColumnInfo(ref, types[i], true, false, null));
        }
        table.refreshColumns();
    }
}
