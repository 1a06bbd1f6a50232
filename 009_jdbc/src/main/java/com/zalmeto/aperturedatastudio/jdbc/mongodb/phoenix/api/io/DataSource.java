package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io;

import java.util.List;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.KeyMetadata;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;

/**
 * A bulk load job of a data source (AbstractDataAdapter.createBulkJob): it takes the rows in
 * batches and reports, per row, the errors the source gave.
 */
public interface DataSource {

    /** What a bulk job loads: the change kind, the table, its columns in batch order and the key bindings. */
    final class RowSetup {
        public final int kind;
        public final TableMeta table;
        public final ColumnMetadata2[] columns;
        public final KeyMetadata keys;
        public final ColumnMetadata2 keyColumn;

        public RowSetup(int kind, TableMeta table, ColumnMetadata2[] columns, KeyMetadata keys, ColumnMetadata2 keyColumn) {
            this.kind = kind;
            this.table = table;
            this.columns = columns;
            this.keys = keys;
            this.keyColumn = keyColumn;
        }
    }

    /** Starts the job at the source. */
    void open() throws PhoenixException;

    /** The rows the job has taken so far. */
    int getRowCount();

    /** The job's name at the source, by which its results are fetched. */
    String getCursor();

    /** Sends one batch of rows. */
    void fill(RowBatch batch) throws PhoenixException;

    /** Adds the errors of the rows from index on to errors, and releases the job. */
    void readRows(int index, List<ErrorDetail> errors) throws PhoenixException;
}
