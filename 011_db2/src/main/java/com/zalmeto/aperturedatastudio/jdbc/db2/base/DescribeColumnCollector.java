package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.ParameterList;

import java.util.ArrayList;

/**
 * The names of the columns a tree's WHERE clauses refer to, in text order; a qualified name
 * (t.c) is given whole.
 */
public class DescribeColumnCollector {

    public ParameterList getDescribeColumns(SqlNode tree, BaseExceptions exceptions) {
        ParameterList names = new ParameterList();
        collectFrom(tree, names);
        return names;
    }

    private static void collectFrom(SqlNode node, ParameterList names) {
        if (node == null)
            return;
        if (node.type == SqlParser.WHERE) {
            StringBuilder name = null;
            boolean dot = false;
            int depth = 0, skip = -1;
            for (SqlNode leaf : SqlParser.leaves(node, new ArrayList<>())) {
                if (leaf == node)
                    continue;
                if ("(".equals(leaf.value))
                    depth++;
                else if (")".equals(leaf.value) && --depth < skip)
                    skip = -1;
                if (skip < 0 && "SELECT".equalsIgnoreCase(leaf.value))
                    skip = depth;
                else if (skip == depth && "WHERE".equalsIgnoreCase(leaf.value))
                    skip = -1;
                if (skip >= 0)
                    continue;
                boolean isName = leaf.type == SqlParser.NAME && !isKeyword(leaf.value);
                if (isName && (name == null || dot)) {
                    name = name == null ? new StringBuilder(leaf.value) : name.append(leaf.value);
                    dot = false;
                } else if (name != null && !dot && ".".equals(leaf.value)) {
                    name.append('.');
                    dot = true;
                } else if (leaf.type != SqlParser.SPACE || dot) {
                    if (name != null)
                        names.add(name.toString());
                    name = isName ? new StringBuilder(leaf.value) : null;
                    dot = false;
                }
            }
            if (name != null)
                names.add(name.toString());
        }
        for (SqlNode c = node.firstChild; c != null; c = c.nextSibling)
            collectFrom(c, names);
    }

    /** The words of a condition that are not names. */
    private static boolean isKeyword(String word) {
        switch (word.toUpperCase()) {
            case "AND": case "OR": case "NOT": case "IN": case "IS": case "NULL": case "LIKE":
            case "BETWEEN": case "EXISTS": case "ESCAPE": case "SELECT": case "FROM": case "WHERE":
                return true;
            default:
                return false;
        }
    }
}
