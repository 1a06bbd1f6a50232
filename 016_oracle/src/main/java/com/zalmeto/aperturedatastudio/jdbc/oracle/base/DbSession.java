package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

/**
 * The session a statement is parsed for: JDBC escapes are rewritten only with a session.
 */
public class DbSession {
}
