/*
 * Finds the first node of a given type in pre-order, the root included, by running an
 * IterativeTreeWalker with itself as visitor. visit stores the match and returns false, which ends
 * the walk, so later nodes of that type are never seen. findFirstOfType clears found before each
 * walk, so it returns null when nothing matches.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.ParameterList;

import java.sql.SQLException;

/**
 * Find a particular Node based on type.
 */
public class NodeFinder implements BaseSQLTreeTraversalVisitor {
    static private String buildName = "$Revision$";

    private ParameterList matches;
    SqlNode found;
    int targetNodeType;

    protected SqlNode findFirstOfType(SqlNode root, 
                                      int node_kind, 
                            BaseExceptions xception) 
                     throws SQLException {
        // tree walking method
        IterativeTreeWalker ltw = new IterativeTreeWalker();
        found = null;
        targetNodeType = node_kind;
        ltw.setExceptions(xception);
        ltw.setVisitor(this);
        ltw.walk(root);

        return found;
    }

    // node/level 
    @Override
    public boolean visit(SqlNode node, int level) 
                     throws SQLException {
        boolean keep_going = true;

        if (node.type == targetNodeType) {
            keep_going = false;
            found = node;
        }

        return keep_going;
    }
}
