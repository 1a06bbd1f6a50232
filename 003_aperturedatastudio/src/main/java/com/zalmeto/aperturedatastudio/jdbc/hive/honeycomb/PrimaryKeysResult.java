package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.MetadataArgs;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network.HiveThriftConstants;

/** getPrimaryKeys through the server's GetPrimaryKeys call (catalog, schema and table names). */
public class PrimaryKeysResult extends DelegatingResult {
    public PrimaryKeysResult(HoneycombStatement statement, MetadataArgs args) {
        super(args);
    }

    @Override
    protected HiveResultSet create(HoneycombStatement statement) {
        return new CallResultSet(statement, op -> op.getMetadata(HiveThriftConstants.GET_PRIMARY_KEYS_CALL_HEADER, HiveThriftConstants.GET_PRIMARY_KEYS_METHOD_NAME,
                (String) args.getArg(1), (String) args.getArg(2), (String) args.getArg(3)));
    }
}
