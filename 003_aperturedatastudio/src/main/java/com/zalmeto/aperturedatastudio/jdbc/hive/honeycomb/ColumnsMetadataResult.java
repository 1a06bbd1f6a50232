package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.MetadataArgs;

/** getColumns through the server's GetColumns call. */
public class ColumnsMetadataResult extends DelegatingResult {
    public ColumnsMetadataResult(HoneycombStatement statement, MetadataArgs args) {
        super(args);
    }

    @Override
    protected HiveResultSet create(HoneycombStatement statement) {
        return new ColumnTypeResultSet(args);
    }
}
