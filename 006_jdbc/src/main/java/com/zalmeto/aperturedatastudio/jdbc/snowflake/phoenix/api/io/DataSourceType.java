/*
 * Names the data source kinds a request can target; BaseRequest holds one per request.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io;

public enum DataSourceType {
    CassandraCQL,
    CouchbaseN1QL,
    GoogleBigQueryStandard,
    GoogleBigQueryLegacy,
    GoogleBigQueryPreview,
    MongoDB,
    SalesforceSOQL,
    Snowflake
}
