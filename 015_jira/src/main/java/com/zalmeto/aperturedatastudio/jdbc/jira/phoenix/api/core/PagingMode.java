package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

/**
 * How an endpoint's results are paged: not at all, by row offset, by page number, or by a next
 * page token or link.
 */
public enum PagingMode
{
    NONE, ROW_OFFSET, PAGE_NUMBER, NEXT_PAGE
}
