package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ColumnDefinition;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ErrorDetail;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowBatch;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.TableDefinition;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaColumnSet;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

import java.util.HashMap;

/**
 * The session of a service whose tables are read and written only: the table DDL does nothing
 * (its result is null), and the service tells no server time (0) and no version.
 */
public abstract class ServiceRestSession extends RestSession {

    protected ServiceRestSession(DriverApiBase factory, ResultContext resultContext, ConnectionOptions connectOptions,
                                 ConnectionOptions options, MetaDatabase metaDatabase) {
        super(factory, resultContext, connectOptions, options, metaDatabase);
    }

    /** Adds the error of a row of a change to the batch's entries. */
    protected static void addRowError(RowBatch batch, int depth, int index, String message, String state, int code) {
        ErrorDetail detail = new ErrorDetail(depth, index);
        detail.setMessage(message);
        detail.setState(state);
        detail.setCode(code);
        batch.addEntry(detail);
    }

    @Override
    public HashMap<String, Integer> createTable(TableDefinition table) {
        return null;
    }

    @Override
    public HashMap<String, Integer> dropTable(TableMeta table, boolean cascading) {
        return null;
    }

    @Override
    public HashMap<String, Integer> alterAddColumn(TableMeta table, ColumnDefinition column, int patientColumnNo) {
        return null;
    }

    @Override
    public HashMap<String, Integer> alterDropColumn(ColumnMetadata2 column) {
        return null;
    }

    @Override
    public HashMap<String, Integer> alterAddForeignKey(TableMeta table, ColumnMetadata2 fkColumn, MetaColumnSet target) {
        return null;
    }

    @Override
    public long getServerTime() {
        return 0;
    }

    @Override
    public String getVersion() {
        return null;
    }
}
