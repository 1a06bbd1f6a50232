package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;

/**
 * Walk an SQL tree and call a visitor at each node.
 */
public final class IterativeTreeWalker extends TreeWalker {

    static private String buildName = "$Revision$";

    private boolean have_children = true;

    /**
     * Pre-order walk with the root at level 0 that stops at the first false from the visitor. The
     * root's siblings are never visited. It returns false on every path, so the result does not
     * tell completion from a stop.
     */
    public boolean walk(SqlNode rootNode) throws SQLException {
        if (rootNode == null)
            return false;

        level = 0; 
        SqlNode node = rootNode;

        while (true) {
            have_children = true;

            boolean moveDown = true; 

            while (moveDown) {
                moveDown = visitNode(node, level);

                if (!moveDown)
                    // the visitor ends the walk
                    return false;
                else {
                    if (node.firstChild == null)
                        have_children = false;
                    else {
                        node = node.firstChild;
                        level++;
                    }

                    if (have_children) {
                        continue;
                    }
                    else {
                        // backtrack up the tree until 
                        // we find a right sibling

                        while (node.nextSibling == null && level != 0) {
                            node = node.parent;
                            level--;
                        }

                        node = node.nextSibling;

                        if (level != 0)
                            break; // back to the moveDown loop
                        else // as soon as level is zero 
                            // we have no more nodes to process
                            return false;
                    }
                }
            }
        }
    }
}
