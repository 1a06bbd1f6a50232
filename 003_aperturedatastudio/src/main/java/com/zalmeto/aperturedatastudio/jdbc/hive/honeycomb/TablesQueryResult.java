package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.MetadataArgs;

/** getTables through the server's GetTables call. */
public class TablesQueryResult extends DelegatingResult {
    public TablesQueryResult(HoneycombStatement statement, MetadataArgs args) {
        super(args);
    }

    @Override
    protected HiveResultSet create(HoneycombStatement statement) {
        return new TableTypeResultSet(args);
    }
}
