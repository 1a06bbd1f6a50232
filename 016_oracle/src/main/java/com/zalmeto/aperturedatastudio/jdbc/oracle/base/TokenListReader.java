package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import java.sql.SQLException;

/**
 * The items of a list node; a whole tree gives the items of the select list of its first
 * statement.
 */
public class TokenListReader extends TokenListHolder {

    public int readTokens(ParseNode node, BaseExceptions exceptions) throws SQLException {
        return split(node != null && node.type == ParseNode.ROOT ? selectList(node) : node);
    }

    /** Reads the select list of the tree parsed from sqlText. */
    public void applyTokens(ParseNode tree, String sqlText, BaseExceptions exceptions) throws SQLException {
        readTokens(tree, exceptions);
    }

    /** The body of the tree's first statement; null when it has none. */
    static ParseNode selectList(ParseNode tree) {
        ParseNode body = tree.child == null ? null : tree.child.child;
        while (body != null && body.type != ParseNode.BODY) {
            body = body.next;
        }
        return body;
    }
}
