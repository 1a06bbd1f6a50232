package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ApiFactory;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.Paging;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.PropertyMap;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.util.TextUtils;

/**
 * A REST data source described by settings: driver, version, fields (field list parameter),
 * maxurllength (default 8000), maxparamlength, rowoffset, pageoffset, bulk, trim and csvheaders.
 */
public class ZephyrFactory extends ApiFactory {

    public ZephyrFactory(PropertyMap properties, Paging globalPaging, boolean readOnly) {
        super(properties, globalPaging, readOnly);
    }

    private int getInt(String name, int defaultValue) {
        String v = properties.get(name);
        return v == null || v.trim().isEmpty() ? defaultValue : Integer.parseInt(v.trim());
    }

    public String getDriver() {
        return properties.get("driver");
    }

    public String getVersion() {
        return properties.get("version");
    }

    public String getFieldListParameter() {
        return properties.get("fields");
    }

    public int getMaxUrlLength() {
        return getInt("maxurllength", 8000);
    }

    public int getMaxParamLength() {
        return getInt("maxparamlength", 0);
    }

    /**
     * @return what is added to a 0-based row offset before it is sent
     */
    public int getRowOffset() {
        return getInt("rowoffset", 0);
    }

    /**
     * @return what is added to a 0-based page number before it is sent
     */
    public int getPageOffset() {
        return getInt("pageoffset", 0);
    }

    public boolean isBulkEnabled() {
        return !TextUtils.isFalse(properties.get("bulk"));
    }

    /**
     * @return whether a field list that makes a URL too long is dropped
     */
    public boolean shouldTrim() {
        return !TextUtils.isFalse(properties.get("trim"));
    }

    public boolean useCsvHeaders() {
        return !TextUtils.isFalse(properties.get("csvheaders"));
    }
}
