package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.TypeInfo;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.TypeInfoProvider;

/** Describes the server's types by name from the connection's type list. */
public class HiveBulkLoad extends TypeInfoProvider {
    private final HiveConnection connection;

    public HiveBulkLoad(HiveConnection connection) {
        this.connection = connection;
    }

    @Override
    public TypeInfo getTypeInfo(String typeName) {
        return connection.metaDataProvider.findTypeInfo(typeName.toLowerCase());
    }
}
