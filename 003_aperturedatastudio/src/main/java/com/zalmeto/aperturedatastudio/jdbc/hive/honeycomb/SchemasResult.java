package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.MetadataArgs;

/** getSchemas through SHOW SCHEMAS. */
public class SchemasResult extends DelegatingResult {
    public SchemasResult(HoneycombStatement statement, MetadataArgs args) {
        super(args);
    }

    @Override
    protected HiveResultSet create(HoneycombStatement statement) {
        return new SchemasResultSet(statement, args);
    }
}
