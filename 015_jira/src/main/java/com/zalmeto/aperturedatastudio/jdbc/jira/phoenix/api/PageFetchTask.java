package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.FetchTask;

/**
 * The fetch of one page of a cursor.
 */
public abstract class PageFetchTask extends FetchTask
{
    protected final int page;
    private final boolean first;

    protected PageFetchTask(int page, boolean first)
    {
        this.page = page;
        this.first = first;
    }

    public int getPage()
    {
        return page;
    }

    /** Whether this is the cursor's first page. */
    public boolean first()
    {
        return first;
    }
}
