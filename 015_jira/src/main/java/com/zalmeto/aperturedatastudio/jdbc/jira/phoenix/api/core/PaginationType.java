package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

/** How an endpoint's results are paged, as the row count names it: not at all, by page number, by row offset, or by token. */
public enum PaginationType
{
    NONE, PAGE, OFFSET, TOKEN;

    /** The type of a paging mode. */
    public static PaginationType valueOf(PagingMode mode)
    {
        return mode == PagingMode.PAGE_NUMBER ? PAGE : mode == PagingMode.ROW_OFFSET ? OFFSET : mode == PagingMode.NEXT_PAGE ? TOKEN : NONE;
    }
}
