package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ObjectList;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The parameter markers of a tree, in text order.
 */
public class ParameterCollector {

    public ObjectList collect(ParseNode tree, BaseExceptions exceptions) throws SQLException {
        ObjectList markers = new ObjectList();
        for (ParseNode leaf : ParseNode.leaves(tree, new ArrayList<>())) {
            if (leaf.type == ParseNode.PARAMETER) {
                markers.add(leaf);
            }
        }
        return markers;
    }
}
