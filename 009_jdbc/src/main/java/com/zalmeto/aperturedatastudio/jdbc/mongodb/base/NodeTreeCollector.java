package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ParseNodeList;

/** Every node of a tree in text order (depth first, parents before children). */
public class NodeTreeCollector {

    public ParseNodeList collectAll(SqlNode root, BaseExceptions exceptions) {
        ParseNodeList all = new ParseNodeList();
        add(root, all);
        return all;
    }

    private static void add(SqlNode node, ParseNodeList all) {
        all.add(node);
        for (SqlNode c = node.firstChild; c != null; c = c.nextSibling) add(c, all);
    }
}
