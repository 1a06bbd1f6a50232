package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

import java.lang.reflect.Field;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Paging settings of an endpoint; a setting it leaves unset is taken from the parent (the
 * configuration-wide settings). Numbers left unset are 0.
 */
public class PagingSupport implements Paging, PaginationConfig
{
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
    /** The PagingType ordinal the settings name, or null to derive it from the parameters. */
    protected final Integer pagingType;

    public PagingSupport(PagingSupport parent, Settings s)
    {
        s = s.effective();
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
        pagingType = s.pagingType != null || !p ? s.pagingType : parent.pagingType;
    }

    @Override
    public int getMaximumPageSize()
    {
        return maximumPageSize;
    }

    @Override
    public int getStartPage()
    {
        return firstPageNumber;
    }

    @Override
    public int getStartOffset()
    {
        return firstRowNumber;
    }

    @Override
    public String getPageSizeParameter()
    {
        return pageSizeParameter;
    }

    @Override
    public String getRowOffsetParameter()
    {
        return rowOffsetParameter;
    }

    @Override
    public String getPageNumberParameter()
    {
        return pageNumberParameter;
    }

    @Override
    public String getNextPageParameter()
    {
        return nextPageParameter;
    }

    @Override
    public String getPageSizeElement()
    {
        return pageSizeElement;
    }

    @Override
    public String getCountPath()
    {
        return totalRowsElement;
    }

    @Override
    public String getTotalPagesElement()
    {
        return totalPagesElement;
    }

    @Override
    public String getNextPageElement()
    {
        return nextPageElement;
    }

    @Override
    public String getHasMoreElement()
    {
        return hasMoreElement;
    }

    @Override
    public String getFieldListParameter()
    {
        return fieldListParameter;
    }

    @Override
    public String getNextPageRequestHeader()
    {
        return nextPageRequestHeader;
    }

    @Override
    public String getNextPageResponseHeader()
    {
        return nextPageResponseHeader;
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
    @Override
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

    /** Writes the settings that are set as attributes that PaginationConfig.read reads back. */
    public void persist(XMLStreamWriter writer) throws XMLStreamException
    {
        try
        {
            for (Field f : Settings.class.getFields())
            {
                Object v = PagingSupport.class.getDeclaredField(f.getName()).get(this);
                if (v != null && !(v instanceof Integer && (Integer) v == 0))
                    writer.writeAttribute("z", NAMESPACE, f.getName(), v.toString());
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
