package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib;

/**
 * The engine's (HSQLDB's) hash set.
 */
public class HashSet extends org.hsqldb.lib.HashSet {
}
