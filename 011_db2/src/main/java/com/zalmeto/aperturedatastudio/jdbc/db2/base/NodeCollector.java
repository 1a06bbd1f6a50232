package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;

/**
 * The items of a list node; a whole tree gives the items of the first parenthesized list of its
 * first statement (the columns of a CREATE TABLE).
 */
public class NodeCollector extends ItemCollector {

    public int collect(SqlNode node, BaseExceptions exceptions) throws SQLException {
        if (node != null && node.type == SqlParser.ROOT)
            node = SqlParser.find(node.firstChild, SqlParser.PAREN);
        return split(node);
    }
}
