package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.OrderedProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.PagingInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.PagingMode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;

/**
 * Paging settings of a table, read from the driver properties "<table>*<setting>"; the empty
 * table name gives the driver-wide settings. A setting the table leaves unset is taken from the
 * driver-wide paging info. Settings: firstrow, pagesize, pagenumber, totalresults, hasmore,
 * canretrieve, nextparam (parameter or response field names) and pagerows, nextpage,
 * maxpagesize (numbers; 0 when unset).
 */
public class ZephyrPagingInfo extends PagingInfo
{
    private final ZephyrPagingInfo parent;
    private final String firstRowParam;
    private final String pageSizeParam;
    private final String pageNumberParam;
    private final String totalResultsParam;
    private final String hasMoreParam;
    private final String canRetrieveParam;
    private final String nextParamName;
    private final int pageRowsParam;
    private final int nextPageParam;
    private final int maximumPageSize;

    public ZephyrPagingInfo(ZephyrDriver driver, String tableName)
    {
        // Null while the driver builds its own (driver-wide) paging info.
        parent = (ZephyrPagingInfo)driver.getGlobalPagingInfo();
        OrderedProperties props = driver.getProperties();
        String prefix = tableName == null ? "" : tableName;
        firstRowParam = text(props, prefix + "*firstrow");
        pageSizeParam = text(props, prefix + "*pagesize");
        pageNumberParam = text(props, prefix + "*pagenumber");
        totalResultsParam = text(props, prefix + "*totalresults");
        hasMoreParam = text(props, prefix + "*hasmore");
        canRetrieveParam = text(props, prefix + "*canretrieve");
        nextParamName = text(props, prefix + "*nextparam");
        pageRowsParam = number(props, prefix + "*pagerows");
        nextPageParam = number(props, prefix + "*nextpage");
        maximumPageSize = number(props, prefix + "*maxpagesize");
    }

    private static String text(OrderedProperties props, String key)
    {
        String value = props == null ? null : (String)props.get(key);
        return StringUtils.isEmpty(value) ? null : value;
    }

    private static int number(OrderedProperties props, String key)
    {
        String value = text(props, key);
        // A value that is not a number throws NumberFormatException, as the driver's other sizes.
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    private String text(String own, String inherited)
    {
        return own != null ? own : inherited;
    }

    private int number(int own, int inherited)
    {
        return own != 0 ? own : inherited;
    }

    public String getFirstRowParam()
    {
        return text(firstRowParam, parent == null ? null : parent.getFirstRowParam());
    }

    public String getPageSizeParam()
    {
        return text(pageSizeParam, parent == null ? null : parent.getPageSizeParam());
    }

    public String getPageNumberParam()
    {
        return text(pageNumberParam, parent == null ? null : parent.getPageNumberParam());
    }

    public String getTotalResultsParam()
    {
        return text(totalResultsParam, parent == null ? null : parent.getTotalResultsParam());
    }

    public String getHasMoreParam()
    {
        return text(hasMoreParam, parent == null ? null : parent.getHasMoreParam());
    }

    public String getCanRetrieveParam()
    {
        return text(canRetrieveParam, parent == null ? null : parent.getCanRetrieveParam());
    }

    public String getNextParamName()
    {
        return text(nextParamName, parent == null ? null : parent.getNextParamName());
    }

    public int getPageRowsParam()
    {
        return number(pageRowsParam, parent == null ? 0 : parent.getPageRowsParam());
    }

    public int getNextPageParam()
    {
        return number(nextPageParam, parent == null ? 0 : parent.getNextPageParam());
    }

    @Override
    public int getMaximumPageSize()
    {
        return number(maximumPageSize, parent == null ? 0 : parent.getMaximumPageSize());
    }

    /**
     * Not paged without a maximum page size; else a next-page field pages by token, a first-row
     * parameter by offset, a page-size or page-number parameter by page.
     */
    @Override
    public PagingMode getMode()
    {
        if (getMaximumPageSize() == 0)
            return PagingMode.NONE;
        if (getNextParamName() != null)
            return PagingMode.TOKEN;
        if (getFirstRowParam() != null)
            return PagingMode.OFFSET;
        if (getPageSizeParam() != null || getPageNumberParam() != null)
            return PagingMode.PAGE;
        return PagingMode.NONE;
    }
}
