package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

import java.lang.reflect.Field;

import javax.xml.stream.XMLStreamReader;

/** The paging of an endpoint, as a table hands it out and persists it. */
public interface PaginationConfig
{
    /** The namespace of the persisted paging attributes. */
    String NAMESPACE = "http://connector.example/cloud/native/zephyr";

    /** How the endpoint pages: by next-page link or token, row offset, page number, or not at all. */
    PagingMode getPagingMode();

    /** The paging mode as a PaginationType. */
    default PaginationType getType()
    {
        return PaginationType.valueOf(getPagingMode());
    }

    /** The query parameter that lists the fields to return, or null. */
    String getFieldsParamName();

    int getMaximumPageSize();

    /** The number of the first page. */
    int getStartPage();

    /** The offset of the first row. */
    int getStartOffset();

    String getPageSizeParameter();

    String getRowOffsetParameter();

    String getPageNumberParameter();

    String getNextPageParameter();

    String getPageSizeElement();

    /** The response element that holds the total number of rows. */
    String getCountPath();

    String getTotalPagesElement();

    String getNextPageElement();

    String getHasMoreElement();

    String getFieldListParameter();

    String getNextPageRequestHeader();

    String getNextPageResponseHeader();

    /** Settings as configured; null means unset. */
    class Settings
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
        /** The PagingType ordinal when the settings name one, else null (derived from the parameters). */
        public Integer pagingType;

        /** The settings as PagingSupport reads them. */
        protected Settings effective()
        {
            return this;
        }
    }

    /** Settings named as an OData service names them: $skip / $top style parameters and a next-link field. */
    class Builder extends Settings
    {
        public String skipParameter;
        public String takeParameter;
        public String nextLinkField;

        @Override
        protected Settings effective()
        {
            if (rowOffsetParameter == null)
                rowOffsetParameter = skipParameter;
            if (pageSizeParameter == null)
                pageSizeParameter = takeParameter;
            if (nextPageElement == null)
                nextPageElement = nextLinkField;
            return this;
        }
    }

    /**
     * The settings persisted as attributes (named as the Settings fields) of the reader's current
     * element, or null when it has none.
     */
    static Settings read(XMLStreamReader reader)
    {
        Settings s = new Settings();
        boolean any = false;
        try
        {
            for (Field f : Settings.class.getFields())
            {
                String v = reader.getAttributeValue(NAMESPACE, f.getName());
                if (v == null)
                    continue;
                any = true;
                f.set(s, f.getType() == Integer.class ? Integer.valueOf(v) : v);
            }
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
        return any ? s : null;
    }
}
