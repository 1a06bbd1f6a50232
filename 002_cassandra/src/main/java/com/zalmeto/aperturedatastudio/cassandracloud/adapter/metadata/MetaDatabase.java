package com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata;

/**
 * The SQL layer's database, the owner of an adapter's schemas.
 */
public interface MetaDatabase {
}
