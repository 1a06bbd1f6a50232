package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ResultData;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ResultCursor;
import org.apache.http.Header;

/**
 * A page of a result set's rows as its reader fetches it: the result set and the reader, the page
 * number (0 for the first), and, once fetched, the response body and headers.
 */
public class Pair
{
    private final AbstractResultSetBase session;
    private final ResultCursor reader;
    private int pageNumber;
    private ResultData content;
    private Header[] headers;
    private int nextRow;

    public Pair(AbstractResultSetBase session, ResultCursor reader)
    {
        this.session = session;
        this.reader = reader;
    }

    public AbstractResultSetBase getSession()
    {
        return session;
    }

    public ResultCursor getReader()
    {
        return reader;
    }

    public int getPageNumber()
    {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber)
    {
        this.pageNumber = pageNumber;
    }

    /** True for the first page of the result set. */
    public boolean first()
    {
        return pageNumber == 0;
    }

    /** The body of the page, or null when the page has none (no more rows). */
    public ResultData getContent()
    {
        return content;
    }

    public Header[] getHeaders()
    {
        return headers;
    }

    /** The first response header of that name, or null. */
    public Header getHeader(String name)
    {
        if (headers != null)
            for (Header h : headers)
                if (h.getName().equalsIgnoreCase(name))
                    return h;
        return null;
    }

    public void setContent(ResultData content, Header[] headers)
    {
        this.content = content;
        this.headers = headers;
    }

    /** The row of the page read next, counted from 1. */
    public int getNextRow()
    {
        return nextRow;
    }

    public void setNextRow(int nextRow)
    {
        this.nextRow = nextRow;
    }
}
