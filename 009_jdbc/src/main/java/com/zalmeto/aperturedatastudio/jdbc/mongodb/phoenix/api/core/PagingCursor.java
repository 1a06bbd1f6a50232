/*
 * Tracks a window of rows still to read, as an offset and a remaining count, and turns it into
 * successive QueryResult chunks through nextPage. The paging mode, fixed at construction, picks
 * the chunk shape. NONE, also used whenever the row source is complete, gives one chunk for the
 * whole window; OFFSET gives fixed-size ranges; TOKEN gives pages read from row 0. Any other mode
 * gives page-aligned PageChunks trimmed at both ends. Each chunk builder advances offset and
 * lowers remaining, and callers can reshape the window through limitTo, setWindow,
 * setWindowForCall and advance. When the reader runs commands in parallel, needsParallelFetch and
 * markSkipped count calls to decide when the row source is advanced and the window restarted.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PagedResultReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ResultSetBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RowDataReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.SkipLimit;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.ResultReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.SearchQuery;

public class PagingCursor {

    private final RestSession connection;
    private final PagedResultReader resultSet;
    private final ResultSetBase rowSource;
    private int offset;
    private final PagingMode pagingMode;
    private int remaining;
    private boolean cancelled;
    private int parallelCalls;

    public PagingCursor(RestSession connection,
                        ResultReader resultReader,
                        NestedSelect query,
                        SearchQuery searchQuery) {

        // Takes the paging mode from the search query's metadata.
        this(connection, query, searchQuery, resultReader, searchQuery.getQueryMeta().getPagingMode());
    }

    public PagingCursor(RestSession connection,
                        RowDataReader rowDataReader,
                        NestedSelect query,
                        ResultSetBase rs) {

        // Takes the paging mode from the row reader's metadata paging info, defaulting to NONE
        // when there is none.
        this(connection,
            query,
            rs,
            rowDataReader,
            (rowDataReader.getMetaObject().getPagingInfo() == null ? PagingMode.NONE : rowDataReader.getMetaObject().getPagingInfo().getMode()));
    }

    private PagingCursor(RestSession connection,
                         NestedSelect query,
                         ResultSetBase rowSource,
                         PagedResultReader resultSet,
                         PagingMode pagingMode) {

        // The query's user data carries the skip/limit, and is null when the query has none.
        SkipLimit limit = (SkipLimit) query.getUserData();

        // With no skip/limit, or for a nested table, the window is unbounded from row 0. Token paging
        // cannot jump ahead, so it reads from 0 through skip+limit (skip 20, limit 10 gives
        // remaining 30).
        if (limit == null || query.getTableMetadata().getMetaSource() != null) {
            this.offset = 0;
            this.remaining = Integer.MAX_VALUE;
        }
        else if (pagingMode == PagingMode.TOKEN) {
            this.offset = 0;
            this.remaining = limit.getSkip() + limit.getLimit();
        }
        else {
            this.offset = limit.getSkip();
            this.remaining = limit.getLimit();
        }

        this.cancelled = false;
        this.pagingMode = pagingMode;
        this.rowSource = rowSource;
        this.connection = connection;
        this.resultSet = resultSet;
    }

    public int getOffset() {
        return this.offset;
    }

    /**
     * Once set, createPagedChunk stops taking its single-page shortcut and its smaller-page
     * searches and falls back to whole pages.
     */
    public void cancel() {
        this.cancelled = true;
    }

    /**
     * hasMore turns false only in nextPage when the row source has no next row. Nothing resets it,
     * so every later nextPage returns null.
     */
    private boolean hasMore = true;
    private boolean skipped = false;

    /**
     * Returns null when no chunk is produced (for example a non-eager call in NONE mode) or when
     * the chunk's limit is 0. In parallel mode, a needed fetch moves the row source on, forces
     * eager loading, and resets the window to offset 0 with the reader's remaining rows. The
     * skipped flag set by markSkipped suppresses that check once and is cleared when a chunk is
     * built.
     */
    public QueryResult nextPage(boolean eager) {
        QueryResult chunk = null;
        if (!skipped && needsParallelFetch()) {
            if (this.rowSource.next()) {
                eager = true;
                setWindow(0, this.resultSet.getRemainingRows());
                // Passes the largest page count whose rows, at the current page size, still fit in
                // an int.
                this.resultSet.resetLastPage(Integer.MAX_VALUE / this.resultSet.getPageSize());
            }
            else {
                this.remaining = 0; // nothing else to fetch
                this.hasMore = false;
            }
        }
        if (this.remaining != 0 && hasMore) {
            chunk = createChunk(eager);
            this.skipped = false;
        }
        return (chunk == null || chunk.getLimit() == 0) ? null : chunk;
    }

    /**
     * Applies only when the reader processes commands in parallel, and never in TOKEN mode. In
     * NONE mode the first call only bumps parallelCalls, and each later call returns true. In
     * OFFSET and PAGE modes, a call made mid-window (offset and remaining both non-zero) neither
     * counts nor triggers; otherwise the first counted call returns false and later ones true.
     * markSkipped also bumps the counter, so after a skipped first call the next counted one
     * triggers.
     */
    private boolean needsParallelFetch() {
        boolean required = false;
        if (this.resultSet.shouldProcessMultipleCommandsInParallel()) {
            switch (this.rowSource.isComplete() ? PagingMode.NONE : pagingMode) {
            case NONE:
                if (this.parallelCalls++ != 0) {
                    required = true;
                }
                break;
            case OFFSET:
            case PAGE:
                if (this.offset != 0 && this.remaining != 0) {
                    break;
                }
                if (this.parallelCalls++ > 0) {
                    required = true;
                }
                break;
            default: // do nothing
            }
        }
        return required;
    }

    private QueryResult createChunk(final boolean eager) {
        final int start = this.offset;
        // Adding in long and clamping keeps end from overflowing: an unbounded window (remaining
        // Integer.MAX_VALUE) at offset 5 yields end Integer.MAX_VALUE rather than a negative
        // number.
        final int end = (int) Math.min(this.offset + ((long) this.remaining), Integer.MAX_VALUE);
        final int pageSize = this.resultSet.getPageSize();
        switch (this.rowSource.isComplete() ? PagingMode.NONE : pagingMode) {
        case NONE:
            return createSingleChunk(this.connection, resultSet, rowSource, eager, start, end);
        case OFFSET:
            return createRangeChunk(this.connection, resultSet, rowSource, eager, start, this.remaining, pageSize);
        case TOKEN:
            return createTokenChunk(this.connection, resultSet, rowSource, eager, end, pageSize);
        default:
            return createPagedChunk(this.connection, resultSet, rowSource, eager, start, end, pageSize);
        }
    }

    protected QueryResult createPagedChunk(final RestSession connection,
                                           final PagedResultReader resultSet,
                                           final ResultSetBase rowSource,
                                           final boolean eager,
                                           final int start,
                                           final int end,
                                           final int pageLength) {

        // A window ending inside the first page is read as page 0 of length end, with start rows
        // skipped. For example, start 20, end 30 and page length 100 give one chunk of 30 rows
        // keeping the last 10, and the window is used up.
        if (end <= pageLength && !cancelled) {
            PageChunk result = new PageChunk(connection,
                resultSet,
                rowSource,
                this,
                0,
                end,
                start,
                0,
                eager);
            this.offset += this.remaining;
            this.remaining = 0;
            return result;
        }
        PageChunk result = null;

        int batch = start / pageLength;
        int size = this.offset % pageLength;
        int halfPageSize = pageLength >> 1;
        // When the window starts in the back half of a page and is shorter than a page, this looks
        // for a divisor i of the page size, up to half a page, whose page ends exactly at end.
        // With page size 100, start 160 and remaining 20 (end 180), i = 20 gives page 8, covering
        // 160 to 180 with no skips. Offset then becomes 180 and remaining 0.
        if (size >= halfPageSize && this.remaining < pageLength && !cancelled) {

            outer:
            for (int i = 1; i <= halfPageSize; ++i) {
                if (resultSet.getPageSize() % i != 0) {
                    continue;
                }
                int pos = start / i;
                size = (pos * i) + i;
                if (size == end) {
                    result = new PageChunk(connection,
                        resultSet,
                        rowSource,
                        this,
                        pos,
                        i,
                        start - (pos * i),
                        size - end,
                        eager);
                    this.offset = size;
                    // Remaining drops by the rows this chunk keeps: its limit less both skips.
                    this.remaining -= i - result.getBatchSize() - result.getTrailingSkip();
                    break outer;
                }
            }
        }
        // The fallback takes the whole page containing start, skipping rows before start and, when
        // end falls inside it, rows from end on. A negative trailing count, from a window running
        // past the page, is clamped to 0 by PageChunk.
        if (result == null) { // fallback to regular paging
            final int actualPageSize = resultSet.getPageSize();
            int pos = start / actualPageSize;
            final int startSize = pos * actualPageSize;
            size = pos * actualPageSize + actualPageSize;
            result = new PageChunk(connection, resultSet, rowSource, this, pos, actualPageSize, start - startSize, size - end, eager);

            // If end lies in this page and within its first half, the loop looks for a smaller
            // page that starts at the same page boundary and still reaches end. With page size
            // 100, start 200 and remaining 30 (end 230), i = 50 gives page 4 (rows 200 to 250)
            // with trailing 20. Offset then becomes 250 and remaining 0.
            if (end >= startSize && end < size) {
                size = (end - 1) % actualPageSize;
                int offset = result.getTotal() * actualPageSize;
                if (size <= halfPageSize && !cancelled) {
                    outer:
                    for (int i = 1; i <= halfPageSize; ++i) {
                        if (resultSet.getPageSize() % i != 0) {
                            continue;
                        }
                        pos = (end - 1) / i;
                        if (pos * i == offset && pos * i + i >= end) {
                            result = new PageChunk(connection, resultSet, rowSource, this, pos, i, start - offset, (pos + 1) * i - end, eager);
                            break outer;
                        }
                    }
                }
            }

            // The next offset is the end of the chunk's page: page index plus one, times its
            // length. With page size 100, start 150 and remaining 100, the chunk is page 1 with
            // leading skip 50; offset moves to 200 and remaining to 50.
            this.offset = (result.getTotal() + 1) * result.getLimit();
            this.remaining -= result.getLimit() - result.getBatchSize() - result.getTrailingSkip();
        }

        // On the reader's first page, its pending row skip is reduced by this chunk's starting row
        // (page index times page length).
        if (resultSet.isFirstPage() && resultSet.getRowsToSkip() > 0) {
            resultSet.setRowsToSkip(resultSet.getRowsToSkip() - (result.getTotal() * result.getLimit()));
        }

        return result;
    }

    protected QueryResult createTokenChunk(final RestSession connection,
                                           final PagedResultReader resultSet,
                                           final ResultSetBase rowSource,
                                           final boolean eager,
                                           final int end,
                                           final int pageLength) {

        // Token pages always start at page 0 with the full page length, and the trailing skip
        // trims whatever runs past end. With skip 20, limit 10 (remaining 30) and page length 25,
        // the first chunk keeps all 25 rows and leaves offset 25, remaining 5. The next chunk has
        // trailing skip 20 and keeps 5.
        final QueryResult result = new PageChunk(connection, resultSet, rowSource, this, 0, pageLength, 0, this.offset + pageLength - end, eager);
        this.offset += result.getLimit();
        this.remaining -= result.getLimit();
        return result;
    }

    protected QueryResult createRangeChunk(final RestSession connection,
                                           final PagedResultReader resultSet,
                                           final ResultSetBase rowSource,
                                           final boolean eager,
                                           final int start,
                                           final int remaining,
                                           final int pageLength) {
        // Each range chunk covers at most one page. With page length 100, offset 40 and remaining
        // 250, successive calls yield 100, 100 and 50 rows starting at 40, 140 and 240.
        int limit = Math.min(pageLength, remaining);
        QueryResult result = new RangeChunk(connection, resultSet, rowSource, this, start, limit, eager);
        this.offset += result.getLimit();
        this.remaining -= result.getLimit();
        return result;
    }

    protected QueryResult createSingleChunk(final RestSession connection,
                                            final PagedResultReader resultSet,
                                            final ResultSetBase rowSource,
                                            final boolean eager,
                                            final int start,
                                            final int end) {
        // A non-eager call yields no chunk, which nextPage reports as null. Otherwise one chunk
        // covers rows start to end, and offset Integer.MAX_VALUE with remaining 0 makes later
        // calls return null.
        if (!eager) {
            return null;
        }
        PageChunk result = new PageChunk(connection,
            resultSet,
            rowSource,
            this,
            0,
            end,
            start,
            0,
            eager);
        this.offset = Integer.MAX_VALUE;
        this.remaining = 0;
        return result;
    }

    /**
     * Caps remaining so the window ends at row total, never going below 0. At offset 40 with
     * remaining 100, total 90 leaves 50 and total 30 leaves 0.
     */
    public void limitTo(int total) {
        this.remaining = Math.min(this.remaining, Math.max(0, total - this.offset));
    }

    public void setWindow(int offset, int remaining) {
        this.offset = offset;
        this.remaining = remaining;
    }

    /**
     * In parallel mode only the most recent call, numbered parallelCalls minus one, moves the
     * offset; remaining is always replaced.
     */
    public void setWindowForCall(int offset, int remaining, int thisCall) {
        if (!this.resultSet.shouldProcessMultipleCommandsInParallel() || thisCall == (this.parallelCalls - 1)) {
            this.offset = offset;
        }
        this.remaining = remaining;
    }

    public void advance(int batchSize) {
        this.offset += batchSize;
        this.remaining -= batchSize;
    }

    /**
     * Counts the call as made and makes the next nextPage skip its parallel-fetch check.
     */
    public void markSkipped() {
        ++this.parallelCalls;
        this.skipped = true;
    }

}
