package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.MetadataArgs;

/** getTables through SHOW and DESCRIBE, the plugin way; catalogDefault reports no catalog. */
public class TablesResult extends DelegatingResult {
    final boolean catalogDefault;

    public TablesResult(MetadataArgs args, boolean catalogDefault) {
        super(args);
        this.catalogDefault = catalogDefault;
    }

    @Override
    protected HiveResultSet create(HoneycombStatement statement) {
        return new TablesResultSet(statement, args);
    }
}
