package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.engine;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ResultCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PagedResultReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ColumnTypeInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampValue;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * The rows of one select of the SQL engine, as the part's REST reader reads them (page by page);
 * values come as the engine's values of the columns' types.
 */
class RestRowCursor extends PagedResultReader {
    private final ResultCursor reader;

    RestRowCursor(NestedSelect select, RestSession session, ResultCursor reader) {
        super(select, session);
        this.reader = reader;
    }

    @Override
    public boolean read() {
        return RestSqlSession.call(reader::next);
    }

    @Override
    public Object getData(int index) {
        return toEngine(RestSqlSession.call(() -> reader.getObject(index)), getQuery().getColumn(index));
    }

    @Override
    public Object getDataForAggregatedColumn(int index, ColumnTypeInfo requiredInfo) {
        return getData(index);
    }

    /** A value of the part as the engine's value of the column's type. */
    static Object toEngine(Object value, ColumnMetadata2 column) {
        return value == null ? null : ((SqlTypes) column.getTypeInfo()).convert(null, value, null);
    }

    /** An engine value as the value the part's columns write (a timestamp as java.sql.Timestamp). */
    static Object toJava(Object value) {
        if (value instanceof TimestampValue) {
            TimestampValue t = (TimestampValue) value;
            return Timestamp.valueOf(LocalDateTime.ofEpochSecond(t.getSeconds(), t.getNanos(), ZoneOffset.UTC));
        }
        return value;
    }

    @Override
    public void close() {
        super.close();
        reader.close();
    }
}
