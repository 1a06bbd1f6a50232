package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.MetadataArgs;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.MetadataResult;

/** getPrimaryKeys: the servers declare no primary keys, so there are no rows. */
public class PrimaryKeysResult extends MetadataResult {
    public PrimaryKeysResult(HoneycombStatement statement, MetadataArgs args) {
    }
}
