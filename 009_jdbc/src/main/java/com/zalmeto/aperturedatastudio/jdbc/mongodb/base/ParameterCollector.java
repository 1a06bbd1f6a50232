package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ParseNodeList;

import java.sql.SQLException;

/** The parameter markers ('?' nodes) of a tree, in text order. */
public class ParameterCollector implements BaseSQLTreeTraversalVisitor {
    private ParseNodeList found;

    public ParseNodeList collect(SqlNode root, BaseExceptions exceptions) throws SQLException {
        found = new ParseNodeList();
        IterativeTraverser t = new IterativeTraverser();
        t.setExceptions(exceptions);
        t.setVisitor(this);
        t.traverseIterative(root);
        return found;
    }

    @Override
    public boolean visit(SqlNode node, int depth) {
        if (node.type == SqlParser.PARAMETER) found.add(node);
        return true;
    }
}
