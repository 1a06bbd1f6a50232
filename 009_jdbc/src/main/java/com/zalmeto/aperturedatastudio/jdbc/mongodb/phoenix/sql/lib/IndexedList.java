package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib;

/**
 * A list of objects that are inserted at given positions: the engine's (HSQLDB's) array list.
 */
public class IndexedList extends org.hsqldb.lib.HsqlArrayList {
}
