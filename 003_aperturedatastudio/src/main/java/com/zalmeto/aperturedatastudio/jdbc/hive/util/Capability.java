package com.zalmeto.aperturedatastudio.jdbc.hive.util;

/** Optional abilities a statement handler may report through supports(). */
public enum Capability {
    NAMED_PARAMETERS, GENERATED_KEYS, SAVEPOINTS, MULTIPLE_RESULTS, ARRAY_INSERT
}
