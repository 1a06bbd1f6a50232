package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import java.sql.SQLException;

/**
 * The items of a list node; a whole tree gives the items of the first parenthesized list of its
 * first statement (the columns of a CREATE TABLE).
 */
public class NodeCounter extends TokenListHolder {

    public int count(ParseNode node, BaseExceptions exceptions) throws SQLException {
        if (node != null && node.type == ParseNode.ROOT) {
            node = ParseNode.find(node.child, ParseNode.PAREN);
        }
        return split(node);
    }
}
