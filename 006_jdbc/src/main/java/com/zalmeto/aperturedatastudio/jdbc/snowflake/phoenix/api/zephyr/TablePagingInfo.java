/*
 * Builds one table's paging configuration from the driver's properties, reading each setting from
 * a key "<table>*<setting>". It passes this configuration to PagingInfo together with the driver's
 * global paging info. Without a driver there is no global info, and every setting takes its
 * default.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.OrderedProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.PagingInfo;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;

public class TablePagingInfo extends PagingInfo
{
    public TablePagingInfo(
            com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver f, String tableName)
    {
        super(f == null ? null : f.getGlobalPagingInfo(), buildPagingConfig(tableName, f));
    }

    private static Config buildPagingConfig(String tableName, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver f)
    {
        Config paging = new Config();
        OrderedProperties props = (f == null) ? null : f.getProperties();
        // Page size defaults to 1000, or to 0 when the table name is empty; first page and first
        // row default to 0.
        paging.pageSize = readIntProperty(props, tableName + "*pagesize", tableName.isEmpty() == true ? 0 : 1000);
        paging.firstPage = readIntProperty(props, tableName + "*firstpage", 0);
        paging.firstRow = readIntProperty(props, tableName + "*firstrow", 0);
        paging.pageRowsParam = readStringProperty(props, tableName + "*pagerows");
        paging.startRowParam = readStringProperty(props, tableName + "*startrow");
        paging.pageNumberParam = readStringProperty(props, tableName + "*pagenumber");
        paging.nextParam = readStringProperty(props, tableName + "*nextparam");
        paging.perPageParam = readStringProperty(props, tableName + "*perpage");
        paging.totalResultsParam = readStringProperty(props, tableName + "*totalresults");
        paging.totalPagesParam = readStringProperty(props, tableName + "*totalpages");
        paging.nextPageParam = readStringProperty(props, tableName + "*nextpage");
        paging.hasMoreParam = readStringProperty(props, tableName + "*hasmore");
        return paging;
    }

    private static int readIntProperty(OrderedProperties props, String name, int ifEither)
    {
        String intVal = props == null ? null : props.get(name);
        // A null or blank value gives the default. Any other value must parse as an int, or
        // Integer.parseInt throws NumberFormatException.
        return StringUtils.isBlank(intVal) ? ifEither : Integer.parseInt(intVal);
    }

    private static String readStringProperty(OrderedProperties props, String name)
    {
        String attr = props == null ? null : props.get(name);
        // Blank string settings become null.
        return StringUtils.isBlank(attr) ? null : attr;
    }
}
