package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.AbstractResultSetBase;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.PageFetchTask;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.PageState;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.RestScanState;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ResultCursor;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryStatement;

/**
 * The position of a paged read: the page requested next, the row it starts at and the rows still
 * wanted. Each fetch task sends one request through the session's executor and yields the page.
 */
public class RowCursor
{
    private final Request session;
    private final ResultCursor reader;
    private final QueryStatement statement;
    private final AbstractResultSetBase resultSet;
    private RestScanState current;
    private int page;
    private int startRow;
    private Integer rowsWanted;
    private long entryStart;

    public RowCursor(Request session, ResultCursor reader, QueryStatement statement, AbstractResultSetBase resultSet)
    {
        this.session = session;
        this.reader = reader;
        this.statement = statement;
        this.resultSet = resultSet;
    }

    /** The fetch of the page at the cursor, for a read at row position. */
    public FetchTask createFetchTask(int position)
    {
        RestScanState state = new RestScanState(resultSet, reader);
        state.setPageNumber(page);
        // the offset moves on by the rows the reader has read since the entry (re)started
        state.setOffset(startRow + (int) (reader.getRowNumber() - entryStart));
        state.setRowIndex(position);
        int batch = reader.getBatchSize();
        state.setLimit(batch > 0 && (rowsWanted == null || rowsWanted > batch) ? Integer.valueOf(batch) : rowsWanted);
        current = state;
        page++;
        return new PageTask(state);
    }

    /** Starts over at the first page, as for a new entry of the result set. */
    public void reset()
    {
        page = 0;
        startRow = 0;
        entryStart = reader.getRowNumber();
        rowsWanted = null;
        current = null;
    }

    /** Starts over at the first page, at row startRow, asking for rowsWanted rows. */
    public void restart(int startRow, int rowsWanted)
    {
        this.page = 0;
        this.startRow = startRow;
        this.entryStart = reader.getRowNumber();
        this.rowsWanted = rowsWanted;
    }

    /** Moves to the page after pageNumber, skip rows further on, asking for rowsWanted rows. */
    public void advance(int skip, int rowsWanted, int pageNumber)
    {
        this.page = pageNumber + 1;
        this.startRow += skip;
        this.rowsWanted = rowsWanted;
    }

    /** Changes the number of rows a page holds by delta (a service that returns fewer than asked). */
    public void adjustRowCount(int delta)
    {
        if (rowsWanted != null)
            rowsWanted = Math.max(0, rowsWanted + delta);
    }

    public void setStartRow(int startRow)
    {
        this.startRow = startRow;
    }

    /** The state of the request fetched last, or null before the first. */
    public PageState getCurrentRequest()
    {
        return current;
    }

    public QueryStatement getStatement()
    {
        return statement;
    }

    /** One page fetch: the session's executor sends the request and leaves the response in the page. */
    public final class PageTask extends PageFetchTask
    {
        private final RestScanState state;

        PageTask(RestScanState state)
        {
            super(state.getPageNumber(), state.first());
            this.state = state;
        }

        public RestScanState getState()
        {
            return state;
        }

        @Override
        protected ManagedResource fetch()
        {
            session.getExecutor().execute(session, state);
            return null;
        }
    }
}
