/*
 * Runs a bulk load into a table through a job that the session's API creates. The constructor
 * builds the row descriptor for the columns being loaded. execute opens the job and reports its
 * cursor and row count. sendRows packs all of the caller's rows into one batch and fills the job
 * with it, returning one row per batch entry. collectErrors reads error details back from the job
 * and then drops it. Each of these three steps returns a new single-buffer QueryResult with its
 * own columns. sendRows and collectErrors use the bulkJob field that execute sets, so execute must
 * run first.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.DataSource;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ErrorDetail;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowBatch;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnBinding;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.KeyMetadata;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowBuffer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowNavigator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.ResultDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.CaseSensitiveType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.IntegerType;
import java.sql.Types;
import java.util.ArrayList;

public class BulkLoadStatement extends BaseStatement {
    SqlSession session;
    UpdatableTable table;
    DataSource.RowSetup request;
    /**
     * Set by execute and set back to null by collectErrors, so a second execute is needed before
     * the job can be used again.
     */
    DataSource bulkJob;
    /**
     * Taken from request.keys; when null, no column is resolved through a key binding.
     */
    KeyMetadata foreignKeys;

    /**
     * The table is cast to UpdatableTable, so a table of any other kind fails here. request and
     * foreignKeys must be assigned before initColumns runs, because it reads both.
     */
    BulkLoadStatement(SqlSession session, ColumnRef resultSpec, BaseTable table, DataSource.RowSetup request)
            throws SqlException {
        this.session = session;
        this.resultSpec = resultSpec;
        this.baseTable = table;
        this.table = (UpdatableTable) table;
        this.foreignKeys = request.keys;
        this.request = request;
        initColumns();
    }

    QueryResult execute() {
        ArrayList<ErrorDetail> errors = null;

        TableMeta md = table.metadata;
        // The job comes from the API for this table's metadata and is opened before its row count
        // or cursor is read.
        bulkJob = session.apiFor(md).createBulkJob(request);

        bulkJob.open();

        QueryResult results = new QueryResult(3);
        results.navigator = new RowBuffer(1);

        int fieldCount = 2;

        results.descriptor = ResultDescriptor.create(fieldCount);
        // The result has one row: column 0 holds the job cursor as a string and column 1 holds the
        // row count.
        results.descriptor.types[0] = new CaseSensitiveType(Types.VARCHAR, 0x00000012);
        results.descriptor.holders[0] = new ValueHolder();

        results.descriptor.types[1] = new IntegerType(Types.INTEGER, 10, 0);
        results.descriptor.holders[1] = new ValueHolder();

        int n = bulkJob.getRowCount();
        Object[] row = new Object[fieldCount];
        String cursor = bulkJob.getCursor();
        row[0] = cursor;
        row[1] = n;
        results.navigator().add(row);
        table.complete();
        return results;
    }


    @Override
    public ResultDescriptor getRowDescriptor() {
        return null;
    }

    /**
     * Fills one descriptor slot per request column, in request order. Each column is looked up in
     * the base table by its own index, not by its position i.
     */
    void initColumns() {

        int n = request.columns.length;
        rowDescriptor = ResultDescriptor.createSized(n);
        rowDescriptor.nativeTypeIds = new int[n];

        for(int i = 0; i < n; i++) {

            ColumnMetadata2 column2 = request.columns[i];
            int columnIndex = column2.getIndex();
            ColumnInfo ci = baseTable.getColumnInfo(columnIndex);
            rowDescriptor.nativeTypeIds[i] = column2.getNativeTypeId();

            // A column bound to a key takes its description from the referenced table's column
            if(foreignKeys != null) {
                // For example, if the base column at index 3 is bound to a key field in another
                // table, that table is looked up by name and catalog. Only when both the table and
                // the named column are found do the column info and native type id come from the
                // referenced column; otherwise the base column's values stay.
                ColumnBinding keyBinding = foreignKeys.findBinding(columnIndex);

                if(keyBinding != null) {
                    ColumnMetadata2 keyColumn = keyBinding.getField();
                    TableMeta tableMeta = keyColumn.getOwningTable();
                    BaseTable lookupTable = baseTable.database.schemaManager.lookup(null, tableMeta.getName(), tableMeta.getCatalog().getName());

                    if(lookupTable != null) {
                        int keyColumnIndex = lookupTable.findColumn(keyColumn.getName());
                        if(keyColumnIndex != -1) {
                            ci = lookupTable.getColumnInfo(keyColumnIndex);
                            rowDescriptor.nativeTypeIds[i] = keyColumn.getNativeTypeId();
                        }
                    }
                }
            }

            rowDescriptor.columnSizes[i] = ci.displayName();
            rowDescriptor.types[i] = ci.valueType();

            // A column with no value type aborts construction of the statement with error 5567.
            if(rowDescriptor.types[i] == null)
                throw ErrorFactory.error(5567);

            // An excluded column counts as autoincrement: it is marked nullable (1) only if it is
            // nullable and not excluded, so a nullable excluded column gets 0.
            boolean autoincrement = ci.excluded();
            rowDescriptor.nullabilities[i] = ci.isNullable() && !autoincrement ? (byte) 1 : (byte)0;
            rowDescriptor.flags[i] = 1;
        }
    }

    /**
     * The writable check runs before any row is read, so a session that cannot write fails without
     * consuming the navigator.
     */
    QueryResult sendRows(QueryResult results) throws SqlException {
        session.checkWritable();

        RowNavigator navigator = results.navigator();

        int n = navigator.columnCount();

        RowBatch batch = new RowBatch(
                request.kind, request.table, request.columns, request.keys, request.keyColumn, n);

        boolean nok = navigator.next();

        // Drains the navigator completely, so every remaining row goes into a single batch and a
        // single fill call.
        while(nok) {
            batch.addRecord(navigator.currentRow());
            nok = navigator.next();
        }

        bulkJob.fill(batch);

        results = new QueryResult(3);

        results.navigator = new RowBuffer(1);

        int fieldCount = 4;

        results.descriptor = ResultDescriptor.create(fieldCount);
        results.descriptor.types[0] = new IntegerType(Types.INTEGER, 10, 0);
        results.descriptor.holders[0] = new ValueHolder();
        results.descriptor.types[1] = new IntegerType(Types.INTEGER, 10, 0);
        results.descriptor.holders[1] = new ValueHolder();
        results.descriptor.types[2] = new CaseSensitiveType(Types.VARCHAR, 0x00000fa0);
        results.descriptor.holders[2] = new ValueHolder();
        results.descriptor.types[3] = new CaseSensitiveType(Types.VARCHAR, 0x00000012);
        results.descriptor.holders[3] = new ValueHolder();

        // n now counts the batch's entries rather than columns. With no entries, the result is
        // empty but keeps its four columns: index, code, message and state.
        n = batch.getEntryCount();

        ErrorDetail detail;

        for(int i = 0; i < n; i++) {
            detail = batch.getEntry(i);
            Object[] row = new Object[fieldCount];

            row[0] = detail.getIndex();
            row[1] = detail.getCode();
            row[2] = detail.getMessage();
            row[3] = detail.getState();
            results.navigator.add(row);
        }

        return results;
    }

    QueryResult collectErrors(QueryResult results) throws SqlException {
        // The current row index of the passed result is the position from which the job reads its
        // error details into the list.
        int index = results.rowIndex;
        ArrayList<ErrorDetail> errors = new ArrayList<ErrorDetail>();

        bulkJob.readRows(index, errors);

        results = new QueryResult(3);

        results.navigator = new RowBuffer(1);

        int fieldCount = 5;

        results.descriptor = ResultDescriptor.create(fieldCount);
        results.descriptor.types[0] = new IntegerType(Types.INTEGER, 10, 0);
        results.descriptor.holders[0] = new ValueHolder();
        results.descriptor.types[1] = new IntegerType(Types.INTEGER, 10, 0);
        results.descriptor.holders[1] = new ValueHolder();
        results.descriptor.types[2] = new IntegerType(Types.INTEGER, 10, 0);
        results.descriptor.holders[2] = new ValueHolder();
        results.descriptor.types[3] = new CaseSensitiveType(Types.VARCHAR, 0x00000fa0);
        results.descriptor.holders[3] = new ValueHolder();
        results.descriptor.types[4] = new CaseSensitiveType(Types.VARCHAR, 0x00000012);
        results.descriptor.holders[4] = new ValueHolder();

        int n = errors.size();
        ErrorDetail detail;

        for(int i = 0; i < n; i++) {
            detail = errors.get(i);
            Object[] row = new Object[fieldCount];

            // Unlike sendRows, each row here also carries the detail's depth, ahead of its index,
            // code, message and state.
            row[0] = detail.getDepth();
            row[1] = detail.getIndex();
            row[2] = detail.getCode();
            row[3] = detail.getMessage();
            row[4] = detail.getState();
            results.navigator.add(row);
        }

        // Dropping the job means a later sendRows or collectErrors cannot reach it until execute
        // creates a new one.
        bulkJob = null;
        return results;
    }
}
