package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** The tokens of the FROM clause of a tree's first statement, its keyword and spaces left out. */
public class TableTokenCollector {
    private final List<String> tokens = new ArrayList<>();

    public void collect(SqlNode tree, BaseExceptions exceptions) throws SQLException {
        tokens.clear();
        SqlNode from = tree == null || tree.firstChild == null ? null : tree.firstChild.firstChild;
        while (from != null && from.type != SqlParser.FROM)
            from = from.nextSibling;
        if (from == null)
            return;
        for (SqlNode c = from.firstChild; c != null; c = c.nextSibling)
            for (SqlNode leaf : SqlParser.leaves(c, new ArrayList<>()))
                if (leaf.type != SqlParser.SPACE && !leaf.value.isEmpty())
                    tokens.add(leaf.value);
    }

    public int getTokenCount() {
        return tokens.size();
    }

    public String getToken(int index) {
        return tokens.get(index);
    }
}
