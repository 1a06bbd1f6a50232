package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

/**
 * Paging settings of an endpoint; a setting it leaves unset is taken from the parent (the
 * configuration-wide settings). Numbers left unset are 0.
 */
public class PagingSupport implements Paging
{
    /** Settings as configured; null means unset. */
    public static class Settings
    {
        public Integer maximumPageSize;
        public Integer firstPageNumber;
        public Integer firstRowNumber;
        public String pageSizeParameter;
        public String rowOffsetParameter;
        public String pageNumberParameter;
        public String nextPageParameter;
        public String pageSizeElement;
        public String totalRowsElement;
        public String totalPagesElement;
        public String nextPageElement;
        public String hasMoreElement;
        public String fieldListParameter;
        public String nextPageRequestHeader;
        public String nextPageResponseHeader;
    }

    protected final int maximumPageSize;
    protected final int firstPageNumber;
    protected final int firstRowNumber;
    protected final String pageSizeParameter;
    protected final String rowOffsetParameter;
    protected final String pageNumberParameter;
    protected final String nextPageParameter;
    protected final String pageSizeElement;
    protected final String totalRowsElement;
    protected final String totalPagesElement;
    protected final String nextPageElement;
    protected final String hasMoreElement;
    protected final String fieldListParameter;
    protected final String nextPageRequestHeader;
    protected final String nextPageResponseHeader;

    public PagingSupport(PagingSupport parent, Settings s)
    {
        boolean p = parent != null;
        maximumPageSize = s.maximumPageSize != null ? s.maximumPageSize : p ? parent.maximumPageSize : 0;
        firstPageNumber = s.firstPageNumber != null ? s.firstPageNumber : p ? parent.firstPageNumber : 0;
        firstRowNumber = s.firstRowNumber != null ? s.firstRowNumber : p ? parent.firstRowNumber : 0;
        pageSizeParameter = s.pageSizeParameter != null || !p ? s.pageSizeParameter : parent.pageSizeParameter;
        rowOffsetParameter = s.rowOffsetParameter != null || !p ? s.rowOffsetParameter : parent.rowOffsetParameter;
        pageNumberParameter = s.pageNumberParameter != null || !p ? s.pageNumberParameter : parent.pageNumberParameter;
        nextPageParameter = s.nextPageParameter != null || !p ? s.nextPageParameter : parent.nextPageParameter;
        pageSizeElement = s.pageSizeElement != null || !p ? s.pageSizeElement : parent.pageSizeElement;
        totalRowsElement = s.totalRowsElement != null || !p ? s.totalRowsElement : parent.totalRowsElement;
        totalPagesElement = s.totalPagesElement != null || !p ? s.totalPagesElement : parent.totalPagesElement;
        nextPageElement = s.nextPageElement != null || !p ? s.nextPageElement : parent.nextPageElement;
        hasMoreElement = s.hasMoreElement != null || !p ? s.hasMoreElement : parent.hasMoreElement;
        fieldListParameter = s.fieldListParameter != null || !p ? s.fieldListParameter : parent.fieldListParameter;
        nextPageRequestHeader = s.nextPageRequestHeader != null || !p ? s.nextPageRequestHeader : parent.nextPageRequestHeader;
        nextPageResponseHeader = s.nextPageResponseHeader != null || !p ? s.nextPageResponseHeader : parent.nextPageResponseHeader;
    }

    /** The query parameter that lists the fields to return, or null. */
    @Override
    public String getFieldsParamName()
    {
        return fieldListParameter;
    }

    /**
     * A next page token or link wins, then a row offset, then a page number; with none of them
     * the endpoint is not paged.
     */
    public PagingMode getPagingMode()
    {
        if (nextPageParameter != null || nextPageElement != null || nextPageRequestHeader != null || nextPageResponseHeader != null)
        {
            return PagingMode.NEXT_PAGE;
        }
        if (rowOffsetParameter != null)
        {
            return PagingMode.ROW_OFFSET;
        }
        if (pageNumberParameter != null)
        {
            return PagingMode.PAGE_NUMBER;
        }
        return PagingMode.NONE;
    }
}
