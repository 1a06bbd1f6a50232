package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Row;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.index.IndexScan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rows of a table in memory (HSQLDB's PersistentStore): rows are made for the table and
 * then added, checked against the table's unique indexes.
 */
public class PersistHandle {

    private final Object table;
    private final List<Row> rows = new ArrayList<Row>();
    private IndexScan[] indexes = IndexScan.EMPTY_ARRAY;
    private long nextRowId;

    public PersistHandle(Object table) {
        this.table = table;
    }

    /** A row of the table with the values and the next row id; it is not added yet. */
    public Row createRow(Session session, Object[] values, boolean transactional) {
        Row row = new Row(table, values);
        row.setRowId(nextRowId++);
        return row;
    }

    /** Adds the row; a row with the key of one already held under a unique index fails with 104. */
    public void addRow(Session session, Row row) {
        for (IndexScan index : indexes) {
            if (index.isUniqueIndex() && index.getColumnCount() > 0) {
                for (Row r : rows) {
                    if (index.compare(r, row) == 0) {
                        throw SqlErrors.createWithArg(104, String.valueOf(index.getName()));
                    }
                }
            }
        }
        rows.add(row);
    }

    /** The indexes the rows are kept under. */
    public void saveIndexes(Session session, IndexScan[] indexes) {
        this.indexes = indexes;
    }

    public void removeRow(Row row) {
        rows.remove(row);
    }

    public void removeAll() {
        rows.clear();
    }

    public List<Row> getRows() {
        return Collections.unmodifiableList(rows);
    }
}
