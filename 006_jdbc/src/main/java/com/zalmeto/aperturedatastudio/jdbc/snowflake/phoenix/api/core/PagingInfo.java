package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * How a table of a REST service pages its rows: the page size, the first page and row numbers
 * and the names of the URL parameters and response fields that carry the paging values. A value
 * a table does not set is taken from the parent (the driver's global paging info).
 */
public class PagingInfo {
    public static final String NAMESPACE = "http://vendor.example/cloud/native/zephyr";
    private static final String PREFIX = "z";

    /** The settings of one level (table or global); unset strings are null, unset sizes 0. */
    public static class Config {
        public int pageSize;
        public int firstPage;
        public int firstRow;
        public String pageRowsParam;
        public String startRowParam;
        public String pageNumberParam;
        public String nextParam;
        public String perPageParam;
        public String totalResultsParam;
        public String totalPagesParam;
        public String nextPageParam;
        public String hasMoreParam;
        /** Global paging strategy settings (the driver level). */
        public String strategy;
        public String tag;
        public String mode;
        public int limit;
        public int offset;
        public int size;
        public String key;
        public String cursor;
        public String window;
        public String token;

        public Config copy() {
            Config c = new Config();
            c.pageSize = pageSize;
            c.firstPage = firstPage;
            c.firstRow = firstRow;
            c.pageRowsParam = pageRowsParam;
            c.startRowParam = startRowParam;
            c.pageNumberParam = pageNumberParam;
            c.nextParam = nextParam;
            c.perPageParam = perPageParam;
            c.totalResultsParam = totalResultsParam;
            c.totalPagesParam = totalPagesParam;
            c.nextPageParam = nextPageParam;
            c.hasMoreParam = hasMoreParam;
            c.strategy = strategy;
            c.tag = tag;
            c.mode = mode;
            c.limit = limit;
            c.offset = offset;
            c.size = size;
            c.key = key;
            c.cursor = cursor;
            c.window = window;
            c.token = token;
            return c;
        }
    }

    protected final PagingInfo parent;
    protected final Config config;

    public PagingInfo(PagingInfo parent, Config config) {
        this.parent = parent;
        this.config = config == null ? new Config() : config;
    }

    public PagingInfo copy() {
        return new PagingInfo(parent, config.copy());
    }

    public PagingInfo getParent() {
        return parent;
    }

    private String str(String own, String inherited) {
        return own != null ? own : inherited;
    }

    private int num(int own, int inherited) {
        return own != 0 ? own : inherited;
    }

    public int getPageSize() {
        return num(config.pageSize, parent == null ? 0 : parent.getPageSize());
    }

    public int getFirstPage() {
        return num(config.firstPage, parent == null ? 0 : parent.getFirstPage());
    }

    public int getFirstRow() {
        return num(config.firstRow, parent == null ? 0 : parent.getFirstRow());
    }

    /** The URL parameter that carries the number of rows to return up to (offset plus page size). */
    public String getPageSizeParam() {
        return str(config.perPageParam, parent == null ? null : parent.getPageSizeParam());
    }

    /** The URL parameter that carries the page asked for when no size parameter is used. */
    public String getFirstPageParam() {
        return str(config.nextParam, parent == null ? null : parent.getFirstPageParam());
    }

    /** The URL parameter that carries the number of rows per page. */
    public String getFirstRowParam() {
        return str(config.pageRowsParam, parent == null ? null : parent.getFirstRowParam());
    }

    public String getPageNumberParam() {
        return str(config.pageNumberParam, parent == null ? null : parent.getPageNumberParam());
    }

    public String getStartRowParam() {
        return str(config.startRowParam, parent == null ? null : parent.getStartRowParam());
    }

    /** The response field naming the next page. */
    public String getNextPageParam() {
        return str(config.nextPageParam, parent == null ? null : parent.getNextPageParam());
    }

    /** The response field telling whether more rows follow. */
    public String getHasMoreParam() {
        return str(config.hasMoreParam, parent == null ? null : parent.getHasMoreParam());
    }

    public String getTotalResultsParam() {
        return str(config.totalResultsParam, parent == null ? null : parent.getTotalResultsParam());
    }

    public String getTotalPagesParam() {
        return str(config.totalPagesParam, parent == null ? null : parent.getTotalPagesParam());
    }

    public String getStrategy() {
        return str(config.strategy, parent == null ? null : parent.getStrategy());
    }

    public String getTag() {
        return str(config.tag, parent == null ? null : parent.getTag());
    }

    /** The paging mode as configured (none, page, offset or token). */
    public String getMode() {
        return str(config.mode, parent == null ? null : parent.getMode());
    }

    public int getLimit() {
        return num(config.limit, parent == null ? 0 : parent.getLimit());
    }

    public int getOffset() {
        return num(config.offset, parent == null ? 0 : parent.getOffset());
    }

    public int getSize() {
        return num(config.size, parent == null ? 0 : parent.getSize());
    }

    public String getKey() {
        return str(config.key, parent == null ? null : parent.getKey());
    }

    public String getCursor() {
        return str(config.cursor, parent == null ? null : parent.getCursor());
    }

    public String getWindow() {
        return str(config.window, parent == null ? null : parent.getWindow());
    }

    public String getToken() {
        return str(config.token, parent == null ? null : parent.getToken());
    }

    /**
     * How the rows are paged: the configured mode when there is one, else what the parameters
     * imply: a token or next-page field pages by token, a start-row or size parameter by offset,
     * a page-number parameter by page, and nothing by NONE.
     */
    public PagingParams getPagingParams() {
        String mode = getMode();
        if (mode != null && !mode.trim().isEmpty()) {
            return PagingParams.fromText(mode);
        }
        if (getToken() != null || getNextPageParam() != null) {
            return PagingParams.TOKEN;
        }
        if (getStartRowParam() != null || getPageSizeParam() != null) {
            return PagingParams.OFFSET;
        }
        if (getPageNumberParam() != null || getFirstPageParam() != null) {
            return PagingParams.PAGE;
        }
        return PagingParams.NONE;
    }

    /** Nesting depth of the paging: 1 when rows are paged, 0 when the service returns them at once. */
    public int getDepth() {
        return getPagingParams() == PagingParams.NONE ? 0 : 1;
    }

    /** Reads the paging attributes of a stored table element. */
    public static Config readConfig(XMLStreamReader src) {
        Config c = new Config();
        c.pageSize = readInt(src, "pageSize");
        c.firstPage = readInt(src, "firstPage");
        c.firstRow = readInt(src, "firstRow");
        c.pageRowsParam = src.getAttributeValue(NAMESPACE, "pageRows");
        c.startRowParam = src.getAttributeValue(NAMESPACE, "startRow");
        c.pageNumberParam = src.getAttributeValue(NAMESPACE, "pageNumber");
        c.nextParam = src.getAttributeValue(NAMESPACE, "nextParam");
        c.perPageParam = src.getAttributeValue(NAMESPACE, "perPage");
        c.totalResultsParam = src.getAttributeValue(NAMESPACE, "totalResults");
        c.totalPagesParam = src.getAttributeValue(NAMESPACE, "totalPages");
        c.nextPageParam = src.getAttributeValue(NAMESPACE, "nextPage");
        c.hasMoreParam = src.getAttributeValue(NAMESPACE, "hasMore");
        c.mode = src.getAttributeValue(NAMESPACE, "pagingMode");
        return c;
    }

    private static int readInt(XMLStreamReader src, String name) {
        String v = src.getAttributeValue(NAMESPACE, name);
        if (v == null || v.trim().isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Writes the effective paging settings as attributes of the current table element. */
    public void persist(XMLStreamWriter dest) throws XMLStreamException {
        writeInt(dest, "pageSize", getPageSize());
        writeInt(dest, "firstPage", getFirstPage());
        writeInt(dest, "firstRow", getFirstRow());
        write(dest, "pageRows", getFirstRowParam());
        write(dest, "startRow", getStartRowParam());
        write(dest, "pageNumber", getPageNumberParam());
        write(dest, "nextParam", getFirstPageParam());
        write(dest, "perPage", getPageSizeParam());
        write(dest, "totalResults", getTotalResultsParam());
        write(dest, "totalPages", getTotalPagesParam());
        write(dest, "nextPage", getNextPageParam());
        write(dest, "hasMore", getHasMoreParam());
        write(dest, "pagingMode", getMode());
    }

    private static void write(XMLStreamWriter dest, String name, String value) throws XMLStreamException {
        if (value != null && !value.trim().isEmpty()) {
            dest.writeAttribute(PREFIX, NAMESPACE, name, value);
        }
    }

    private static void writeInt(XMLStreamWriter dest, String name, int value) throws XMLStreamException {
        if (value != 0) {
            dest.writeAttribute(PREFIX, NAMESPACE, name, Integer.toString(value));
        }
    }
}
