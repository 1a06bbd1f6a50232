/*
 * Builds one table's paging settings from factory properties named "<table>*<suffix>" and hands
 * them to Paging together with the factory's global paging info. Numeric settings fall back to a
 * default when the property is missing or empty. Text settings become null in that case.
 */
package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ApiFactory;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.PropertyMap;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.Paging;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.StringUtils;

/**
 * Paging settings of a table, read from the factory properties.
 */
public class ZephyrPagingSettings extends Paging {
    /**
     *
     * @param factory
     *          May be {@code null}; no properties and no global paging are used then
     * @param table
     *          the table name; when empty the default page size is 0
     */
    public ZephyrPagingSettings(ApiFactory factory, String table) {
        // With no factory, the superclass gets null global paging, and every setting below takes
        // its default.
        super(factory == null ? null : factory.getGlobalPagingInfo(),
                buildPagingSettings(table, factory));
    }

    private static Paging.Settings buildPagingSettings(String table, ApiFactory factory) {
        Paging.Settings ps = new Paging.Settings();
        PropertyMap p = (factory == null) ? null : factory.getProperties();
        // The page size defaults to 1000 for a named table and to 0 for an empty name. For
        // example, table "orders" with no "orders*pagesize" property gets 1000, while
        // "orders*pagesize"="200" gets 200.
        ps.maximumPageSize = getIntProperty(p, table + "*pagesize", table.isEmpty() ? 0 : 1000);
        ps.firstPageNumber = getIntProperty(p, table + "*firstpage", 0);
        ps.firstRowNumber = getIntProperty(p, table + "*firstrow", 0);
        ps.pageSizeParameter = getStringProperty(p, table + "*pagerows");
        ps.rowOffsetParameter = getStringProperty(p, table + "*startrow");
        ps.pageNumberParameter = getStringProperty(p, table + "*pagenumber");
        ps.nextPageParameter = getStringProperty(p, table + "*nextparam");
        ps.pageSizeElement = getStringProperty(p, table + "*perpage");
        ps.totalRowsElement = getStringProperty(p, table + "*totalresults");
        ps.totalPagesElement = getStringProperty(p, table + "*totalpages");
        ps.nextPageElement = getStringProperty(p, table + "*nextpage");
        ps.hasMoreElement = getStringProperty(p, table + "*hasmore");

        return ps;
    }

    private static int getIntProperty(PropertyMap p, String key, int defVal) {
        String val = p == null ? null : p.get(key);
        if (StringUtils.isEmpty(val)) return defVal;
        // A non-numeric value makes parseInt throw NumberFormatException, which propagates out of
        // the constructor.
        return Integer.parseInt(val);
    }

    private static String getStringProperty(PropertyMap p, String key) {
        String val = p == null ? null : p.get(key);
        // An empty value is returned as null, so a blank property and a missing property read the
        // same.
        if (StringUtils.isEmpty(val)) return null;
        return val;
    }
}
