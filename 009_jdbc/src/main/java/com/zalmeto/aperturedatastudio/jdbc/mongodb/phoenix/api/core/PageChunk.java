/*
 * Represents one page-aligned fetch of query rows, identified by a zero-based page index and a
 * page length (limit). A leading and a trailing number of rows are trimmed once the rows arrive.
 * PagingCursor reads the page index back through getTotal and the leading skip through
 * getBatchSize when computing its next offset. getRowLimit gives the limit minus the trailing
 * skip. onComplete zeroes both skips, after which dispatch keeps the rows as fetched.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PagedResultReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ResultSetBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;

import java.util.ArrayList;

public class PageChunk extends QueryResult {

    /** Zero based index of the page */
    private final int pageIndex;
    private int leadingSkip;
    private int trailingSkip;

    public PageChunk(RestSession connection,
                     PagedResultReader resultSet,
                     ResultSetBase rowSource,
                     PagingCursor pagingCursor,
                     int pageIndex,
                     int limit,
                     int leadingSkip,
                     int trailingSkip,
                     boolean eager) {
        super(connection, resultSet, rowSource, pagingCursor, eager, limit);
        this.pageIndex = pageIndex;
        this.leadingSkip = Math.max(0, leadingSkip); // force non-negative
        this.trailingSkip = Math.max(0, trailingSkip); // force non-negative
    }

    @Override
    public int getPosition() {
        return pageIndex * this.limit;
    }

    @Override
    public int getTotal() {
        return pageIndex;
    }

    @Override
    public int getBatchSize() {
        return this.leadingSkip;
    }

    @Override
    public int getRowLimit() {
        return this.limit - this.trailingSkip;
    }

    public int getTrailingSkip() {
        return this.trailingSkip;
    }

    @Override
    public void onComplete() {
        this.leadingSkip = 0;
        this.trailingSkip = 0;
    }

    @Override
    protected void dispatch() {
        super.dispatch();
        // With limit 10, leading 3 and trailing 2, rows at indices 3 to 7 are kept. If only 6 rows
        // came back, indices 3 to 5 are kept; if only 2, none are, because from and to are bounded
        // by the actual row count.
        if (this.rows != null && (this.leadingSkip > 0 || this.trailingSkip > 0)) {
            final ArrayList<String[]> pre = this.rows;
            this.rows = new ArrayList<String[]>(this.limit - this.leadingSkip - this.trailingSkip);
            // keep only the rows between the leading and the trailing skip
            int from = Math.min(this.leadingSkip, pre.size());
            int to = Math.max(from, Math.min(pre.size(), this.limit - this.trailingSkip));
            this.rows.addAll(pre.subList(from, to));
        }
    }

}
