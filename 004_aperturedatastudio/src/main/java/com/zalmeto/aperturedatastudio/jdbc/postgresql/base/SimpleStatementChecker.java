package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * Tells whether a text holds more than one statement, which then run one after another.
 */
public class SimpleStatementChecker {

  public boolean check(ParseNode tree, BaseExceptions exceptions) throws SQLException {
    return tree != null && tree.firstChild() != null && tree.firstChild().nextSibling() != null;
  }
}
