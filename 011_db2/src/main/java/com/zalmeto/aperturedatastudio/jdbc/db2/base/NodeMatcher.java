package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;

/**
 * Tells whether two SQL parse trees are alike: same node types and values, and alike children.
 */
final class NodeMatcher {

    boolean matches(SqlNode a, SqlNode b, BaseExceptions exceptions) throws SQLException {
        if (a == b)
            return true;
        if (a == null || b == null || a.type != b.type
                || (a.value == null ? b.value != null : !a.value.equalsIgnoreCase(b.value)))
            return false;
        SqlNode ca = a.firstChild;
        SqlNode cb = b.firstChild;
        while (ca != null && cb != null) {
            if (!matches(ca, cb, exceptions))
                return false;
            ca = ca.nextSibling;
            cb = cb.nextSibling;
        }
        return ca == null && cb == null;
    }
}
