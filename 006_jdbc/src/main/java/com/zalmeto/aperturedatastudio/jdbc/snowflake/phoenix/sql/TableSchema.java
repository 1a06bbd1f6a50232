package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta;

/**
 * A table of the data source as the engine sees it (the base of HSQLDB's TableBase): the metadata
 * of the source's table.
 */
public class TableSchema {

    public final DbTableMeta tableMeta;

    public TableSchema(DbTableMeta tableMeta) {
        this.tableMeta = tableMeta;
    }
}
