package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.MetadataArgs;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.MetadataResult;

/** getCatalogs answered locally: the servers have one unnamed catalog, so there are no rows. */
public class CatalogsResult extends MetadataResult {
    public CatalogsResult(MetadataArgs args) {
    }
}
