package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib;

/**
 * The ordered set of column names a table source is joined on or renamed to (the engine's, that
 * is HSQLDB's, ordered hash set).
 */
public class BatchContext extends org.hsqldb.lib.OrderedHashSet {
}
