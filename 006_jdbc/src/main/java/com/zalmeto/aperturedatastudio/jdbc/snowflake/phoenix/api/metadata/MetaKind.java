package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

/**
 * Kind of a metadata family.
 */
enum MetaKind {

    /**
     * Reported by getKind; TableMetadata returns TABLE.
     */
    SCHEMA,
    TABLE,
    COMPLEX,
    SIMPLE
}
