package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLException;

/**
 * Compares two parse subtrees: equal when their nodes have the same types and values, child by
 * child.
 */
public class NodeMatcher {

      public boolean matches(SqlNode a, SqlNode b, BaseExceptions exceptions) throws SQLException {
            if (a == b) {
                  return true;
            }
            if (a == null || b == null || a.type != b.type
                        || (a.value == null ? b.value != null : !a.value.equals(b.value))) {
                  return false;
            }
            SqlNode ca = a.firstChild;
            SqlNode cb = b.firstChild;
            for (; ca != null && cb != null; ca = ca.nextSibling, cb = cb.nextSibling) {
                  if (!matches(ca, cb, exceptions)) {
                        return false;
                  }
            }
            return ca == null && cb == null;
      }
}
