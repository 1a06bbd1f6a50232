package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;

/**
 * The items of a list node; a whole tree gives the items of the select list (the body) of its
 * first statement.
 */
public class SelectListParser extends ItemCollector {

    public int countItems(SqlNode node, BaseExceptions exceptions) throws SQLException {
        return split(node != null && node.type == SqlParser.ROOT ? selectList(node) : node);
    }

    /** Puts the tokens of sql in place of the select list of the tree. */
    public void parseInto(SqlNode tree, String sql, BaseExceptions exceptions) throws SQLException {
        SqlNode body = selectList(tree);
        if (body == null)
            return;
        SqlNode parsed = new SqlParser(null, 1, false).parseText(sql, '"');
        body.firstChild = null;
        for (SqlNode part = parsed.firstChild.firstChild; part != null; part = part.nextSibling)
            for (SqlNode t = part.firstChild; t != null; ) {
                SqlNode next = t.nextSibling;
                SqlParser.add(body, t);
                t = next;
            }
    }

    /** The body of the tree's first statement; null when it has none. */
    static SqlNode selectList(SqlNode tree) {
        SqlNode body = tree.firstChild == null ? null : tree.firstChild.firstChild;
        while (body != null && body.type != SqlParser.BODY)
            body = body.nextSibling;
        return body;
    }
}
