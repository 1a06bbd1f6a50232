/*
 * Holds a query's row offset and row limit; AbstractReadAheadCursor treats any negative value,
 * including the default -1, as offset 0 or as no limit.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

/**
 * Properties for {@link com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryStatement}
 *
 *
 */
public class OffsetLimit {

    private int limit = -1;
    private int offset = -1;

    public OffsetLimit() {
    }

    public OffsetLimit(int offset, int limit) {
        this.offset = offset;
        this.limit = limit;
    }

    /**
     * The offset comes first here, as in the two-argument constructor.
     */
    public void setOffsetLimit(int offset, int limit) {
        this.limit = limit;
        this.offset = offset;
    }

    public int getOffset() {
        return this.offset;
    }

    public int getLimit() {
        return this.limit;
    }

}
