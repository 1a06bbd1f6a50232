package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ResultCursor;

/**
 * Where a paged read stands: the page and row offset the next request asks for, the rows it asks
 * for (null: the service's page size), and the index of the row the read is at (-1 before the first).
 */
public class PageState extends Pair
{
    private int rowIndex = -1;
    private int offset;
    private Integer limit;

    public PageState(AbstractResultSetBase resultSet, ResultCursor reader)
    {
        super(resultSet, reader);
    }

    public int getRowIndex()
    {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex)
    {
        this.rowIndex = rowIndex;
    }

    /** The page the next request asks for, 0 for the first. */
    public int getPage()
    {
        return getPageNumber();
    }

    /** The offset of the first row the next request asks for, 0 for the first row. */
    public int getOffset()
    {
        return offset;
    }

    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    public Integer getLimit()
    {
        return limit;
    }

    public void setLimit(Integer limit)
    {
        this.limit = limit;
    }
}
