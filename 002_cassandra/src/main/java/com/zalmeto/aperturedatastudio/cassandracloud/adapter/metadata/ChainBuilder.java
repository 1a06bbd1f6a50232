package com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.TableReader;

/**
 * Builds the metadata tables of an adapter (the rows of DatabaseMetaData) from a schema; a
 * pattern matches as in LIKE, and null matches everything.
 */
public interface ChainBuilder {
    TableReader getSchemas(ResourceWriter schema);

    TableReader getTables(ResourceWriter schema, String schemaPattern, String tablePattern);

    TableReader getColumns(ResourceWriter schema, String schemaPattern, String tablePattern, String columnPattern);

    TableReader getPrimaryKeys(ResourceWriter schema, String schemaName, String tableName);
}
