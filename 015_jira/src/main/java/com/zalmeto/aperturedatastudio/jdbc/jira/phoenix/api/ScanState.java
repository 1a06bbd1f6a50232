package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ResultCursor;

/** Where a scan stands: which of its requests (pages) is sent. */
public class ScanState extends PageState
{
    public ScanState(AbstractResultSetBase resultSet, ResultCursor reader)
    {
        super(resultSet, reader);
    }

    public AbstractResultSetBase getResultSet()
    {
        return getSession();
    }

    /** The index of the request being sent, 0 for the first: its page number. */
    public int getRequestIndex()
    {
        return getPageNumber();
    }
}
