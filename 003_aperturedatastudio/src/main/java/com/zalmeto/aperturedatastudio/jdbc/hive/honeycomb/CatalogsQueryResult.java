package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.MetadataArgs;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network.HiveThriftConstants;

/** getCatalogs in query mode: the server's GetCatalogs call. */
public class CatalogsQueryResult extends DelegatingResult {
    public CatalogsQueryResult(HoneycombStatement statement, MetadataArgs args) {
        super(args);
    }

    @Override
    protected HiveResultSet create(HoneycombStatement statement) {
        return new CallResultSet(statement, op -> op.getMetadata(HiveThriftConstants.GET_CATALOGS_CALL_HEADER, HiveThriftConstants.GET_CATALOGS_METHOD_NAME));
    }
}
