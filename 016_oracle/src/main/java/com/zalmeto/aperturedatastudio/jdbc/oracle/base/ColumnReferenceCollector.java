package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ObjectList;

import java.util.ArrayList;

/**
 * The names of the columns a tree's WHERE clauses refer to, in text order; a qualified name
 * (t.c) is given whole.
 */
public class ColumnReferenceCollector {

    public ObjectList collect(ParseNode tree, BaseExceptions exceptions) {
        ObjectList names = new ObjectList();
        collectFrom(tree, names);
        return names;
    }

    private static void collectFrom(ParseNode node, ObjectList names) {
        if (node == null) {
            return;
        }
        if (node.type == ParseNode.WHERE_CLAUSE) {
            StringBuilder name = null;
            boolean dot = false;
            for (ParseNode leaf : ParseNode.leaves(node, new ArrayList<>())) {
                if (leaf.type == ParseNode.NAME && isKeyword(leaf.value)) {
                    leaf = null;
                }
                if (leaf != null && leaf.type == ParseNode.NAME && (name == null || dot)) {
                    name = name == null ? new StringBuilder(leaf.value) : name.append(leaf.value);
                    dot = false;
                } else if (leaf != null && name != null && !dot && ".".equals(leaf.value)) {
                    name.append('.');
                    dot = true;
                } else {
                    if (name != null) {
                        names.add(name.toString());
                    }
                    name = null;
                    dot = false;
                    if (leaf != null && leaf.type == ParseNode.NAME) {
                        name = new StringBuilder(leaf.value);
                    }
                }
            }
            if (name != null) {
                names.add(name.toString());
            }
            return;
        }
        for (ParseNode c = node.child; c != null; c = c.next) {
            collectFrom(c, names);
        }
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
