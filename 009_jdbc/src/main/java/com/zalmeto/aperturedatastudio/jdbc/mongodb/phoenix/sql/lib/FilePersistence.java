package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib;

/**
 * Where a database keeps its files (the schema map, its configuration and the native metadata).
 */
public interface FilePersistence extends StreamProvider {
}
