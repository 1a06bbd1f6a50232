/*
 * Server kinds an AbstractQuery can be tagged with through setServerType or initServerType.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io;

public enum DatabaseType {
    CassandraCQL,
    CouchbaseN1QL,
    GoogleBigQueryStandard,
    GoogleBigQueryLegacy,
    GoogleBigQueryPreview,
    MongoDB,
    SalesforceSOQL,
    Snowflake;
}
