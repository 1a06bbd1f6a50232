package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib;

/**
 * The session's warnings, oldest first: the engine's (HSQLDB's) deque.
 */
public class ErrorList extends org.hsqldb.lib.HsqlDeque {
}
