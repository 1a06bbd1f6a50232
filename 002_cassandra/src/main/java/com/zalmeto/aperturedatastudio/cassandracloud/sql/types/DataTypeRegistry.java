package com.zalmeto.aperturedatastudio.cassandracloud.sql.types;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The shared registry of character types, keyed by type code.
 */
public class DataTypeRegistry {
    private static final DataTypeRegistry INSTANCE = new DataTypeRegistry();
    private final ConcurrentHashMap<Integer, DataType> types = new ConcurrentHashMap<>();

    public static DataTypeRegistry getInstance() {
        return INSTANCE;
    }

    void register(DataType type) {
        types.putIfAbsent(type.typeCode, type);
    }
}
