package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib;

/**
 * A map that also keeps its entries in insertion order, reachable by position: the engine's
 * (HSQLDB's) hash-mapped list.
 */
public class IndexedMap extends org.hsqldb.lib.HashMappedList {
}
