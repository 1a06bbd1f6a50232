package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib;

/**
 * An iterator over the tables of a catalog.
 */
public interface TableIterator extends ObjectIterator {
}
