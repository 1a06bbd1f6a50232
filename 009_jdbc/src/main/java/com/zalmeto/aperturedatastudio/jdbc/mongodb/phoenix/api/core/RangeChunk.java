package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PagedResultReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ResultSetBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;

/**
 * A chunk that starts at any row: the service is asked for limit rows from the given offset, and
 * every row it returns is kept.
 */
public class RangeChunk extends QueryResult {

    private final int start;

    public RangeChunk(RestSession connection,
                      PagedResultReader resultSet,
                      ResultSetBase rowSource,
                      PagingCursor pagingCursor,
                      int start,
                      int limit,
                      boolean eager) {
        super(connection, resultSet, rowSource, pagingCursor, eager, limit);
        this.start = Math.max(0, start);
    }

    @Override
    public int getPosition() {
        return this.start;
    }

    /** The index of the page of this size that holds the first row. */
    @Override
    public int getTotal() {
        return this.limit == 0 ? 0 : this.start / this.limit;
    }

    /** No rows are dropped from the front of a range. */
    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public int getRowLimit() {
        return this.limit;
    }
}
