package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib;

/**
 * A list of objects: the engine's (HSQLDB's) array list.
 */
public class ObjectList extends org.hsqldb.lib.HsqlArrayList {
}
