package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.OrderedProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.PagingInfo;

/**
 * The driver-wide paging settings of a REST dialect, read from its configuration: the
 * "*paging.*" entries (strategy, tag, mode, limit, offset, size, key, cursor, window, token)
 * and the table paging entries under the empty table name ("*pagesize", "*perpage", ...).
 */
public class ZephyrPagingInfo extends PagingInfo
{
    public ZephyrPagingInfo(ZephyrDialect dialect, String tableName)
    {
        super(null, read(dialect == null ? null : dialect.getProperties(), tableName == null ? "" : tableName));
    }

    private static Config read(OrderedProperties props, String table)
    {
        Config c = new Config();
        c.strategy = text(props, "*paging.strategy");
        c.tag = text(props, "*paging.tag");
        c.mode = text(props, "*paging.mode");
        c.limit = number(props, "*paging.limit");
        c.offset = number(props, "*paging.offset");
        c.size = number(props, "*paging.size");
        c.key = text(props, "*paging.key");
        c.cursor = text(props, "*paging.cursor");
        c.window = text(props, "*paging.window");
        c.token = text(props, "*paging.token");
        c.pageSize = number(props, table + "*pagesize");
        c.firstPage = number(props, table + "*firstpage");
        c.firstRow = number(props, table + "*firstrow");
        c.pageRowsParam = text(props, table + "*pagerows");
        c.startRowParam = text(props, table + "*startrow");
        c.pageNumberParam = text(props, table + "*pagenumber");
        c.nextParam = text(props, table + "*nextparam");
        c.perPageParam = text(props, table + "*perpage");
        c.totalResultsParam = text(props, table + "*totalresults");
        c.totalPagesParam = text(props, table + "*totalpages");
        c.nextPageParam = text(props, table + "*nextpage");
        c.hasMoreParam = text(props, table + "*hasmore");
        return c;
    }

    private static String text(OrderedProperties props, String key)
    {
        String v = props == null ? null : props.get(key);
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    private static int number(OrderedProperties props, String key)
    {
        String v = text(props, key);
        if (v == null)
        {
            return 0;
        }
        try
        {
            return Integer.parseInt(v);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }
}
