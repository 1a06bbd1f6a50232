/*
 * Reports whether a statement tree holds, anywhere after a SELECT_MARKER in pre-order, a node
 * whose type is not TOKEN_1021, PAREN or SPACE. hasDisallowedNode resets its flags, walks the tree
 * with an IterativeTreeWalker that uses this object as visitor, and returns the aborted flag that
 * visit sets.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;

/**
 * Look for nodes other than TOKEN_1021, PAREN and SPACE after a
 * SELECT_MARKER node.
 */
final class DisallowedNodeChecker implements BaseSQLTreeTraversalVisitor {

    static private String buildName = "$Revision$";

    private boolean aborted = false;
    private boolean foundSelect = false;
    private BaseExceptions exceptions;

    public boolean hasDisallowedNode(SqlNode rootNode, 
                                     BaseExceptions xception) 
                              throws SQLException {
        // Both flags are reset so one instance can check several trees without an earlier result
        // carrying over.
        aborted = false;
        foundSelect = false;

        IterativeTreeWalker ltw = new IterativeTreeWalker();
        exceptions = xception;
        ltw.setExceptions(xception);
        ltw.setVisitor(this);
        ltw.walk(rootNode);

        return aborted;
    }

    // node/level 
    @Override
    public boolean visit(SqlNode node, int level) 
                     throws SQLException {
        if (node.type == SqlNode.SELECT_MARKER)
            foundSelect = true;
        else if (foundSelect) {
            switch (node.type) {
                case SqlNode.TOKEN_1021:
                case SqlNode.PAREN:
                case SqlNode.SPACE:
                    break;

                default:
                    // Returning false stops the iterative walk at once, so only the first
                    // offending node is seen.
                    aborted = true;

                    return false;
            }
        }

        return true;
    }
}
