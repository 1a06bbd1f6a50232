package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Tells whether a tree reads a table: whether a FROM clause of it names one.
 */
public class DistinctChecker {

    public boolean check(ParseNode tree, BaseExceptions exceptions) throws SQLException {
        return hasNamedFrom(tree);
    }

    private static boolean hasNamedFrom(ParseNode node) {
        if (node.type == ParseNode.FROM_CLAUSE) {
            for (ParseNode leaf : ParseNode.leaves(node, new ArrayList<>())) {
                if (leaf.type == ParseNode.NAME) {
                    return true;
                }
            }
        }
        for (ParseNode c = node.child; c != null; c = c.next) {
            if (hasNamedFrom(c)) {
                return true;
            }
        }
        return false;
    }
}
