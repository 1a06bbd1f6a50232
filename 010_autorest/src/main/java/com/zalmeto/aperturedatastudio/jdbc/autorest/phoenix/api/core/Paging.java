package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core;

import javax.xml.stream.XMLStreamReader;

/**
 * How a table's rows are fetched page by page.
 */
public abstract class Paging
{
    public static final String NS = "http://datadirect.com/cloud/native/zephyr";

    /**
     * Rows per page; 0 for no paging.
     */
    public abstract int getPageSize();

    /**
     * Page size and the request parameters that carry the page size and the page (or row offset).
     */
    public static class Definition
    {
        public int pageSize;
        public String pageSizeParameter;
        public String pageParameter;
        public boolean offset;
    }

    /**
     * The paging attributes of a persisted table, or null when it has none.
     */
    public static Definition read(XMLStreamReader reader)
    {
        String size = reader.getAttributeValue(NS, "pagesize");
        if (size == null)
        {
            return null;
        }
        Definition d = new Definition();
        d.pageSize = Integer.parseInt(size);
        d.pageSizeParameter = reader.getAttributeValue(NS, "pagesizeparam");
        d.pageParameter = reader.getAttributeValue(NS, "pageparam");
        d.offset = "true".equals(reader.getAttributeValue(NS, "pageoffset"));
        return d;
    }
}
