package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;

/**
 * Calls a visitor at each node below the root, after visiting the node's
 * children. Will descend using recursion which might cause stackoverflow
 * for big things.
 */
public final class RecursiveTreeWalker extends TreeWalker {
    static private String label = "$Revision$";

    @Override
    public boolean walk(SqlNode rootNode) throws SQLException {
        boolean moveForward = true;

        level++;

        if (rootNode != null) {
            if (moveForward) {
                SqlNode subtree = rootNode.getFirstChild();

                while (subtree != null && moveForward) {
                    moveForward = walk(subtree);

                    moveForward = moveForward && visitNode(subtree, level);
                    subtree = subtree.getNextSibling();
                }
            }
        }

        level--;

        return moveForward;
    }
}
