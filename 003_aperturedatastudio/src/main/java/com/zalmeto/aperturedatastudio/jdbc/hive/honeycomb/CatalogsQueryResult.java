package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.MetadataArgs;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.MetadataResult;

/** getCatalogs in query mode: the servers have one unnamed catalog, so there are no rows. */
public class CatalogsQueryResult extends MetadataResult {
    public CatalogsQueryResult(HoneycombStatement statement, MetadataArgs args) {
    }
}
