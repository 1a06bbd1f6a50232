package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import java.sql.SQLException;

/**
 * Locates a node of a given type in a parse tree.
 */
public class NodeFinder {

    /** The first node of the type in pre-order, tree itself included, or null. */
    public ParseNode find(ParseNode tree, int type, BaseExceptions exceptions) throws SQLException {
        return ParseNode.find(tree, type);
    }
}
