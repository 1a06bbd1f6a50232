package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

/**
 * What a statement knows of its data source: the product's name and version.
 */
public class DatabaseMetaInfo {

    public final String productName;
    public final String productVersion;

    public DatabaseMetaInfo(String productName, String productVersion) {
        this.productName = productName;
        this.productVersion = productVersion;
    }
}
