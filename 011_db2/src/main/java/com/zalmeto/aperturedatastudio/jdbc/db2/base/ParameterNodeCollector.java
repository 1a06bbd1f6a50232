package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.ParameterList;

import java.sql.SQLException;
import java.util.ArrayList;

/** The parameter markers of a tree, in text order. */
public class ParameterNodeCollector {

    public ParameterList collect(SqlNode tree, BaseExceptions exceptions) throws SQLException {
        ParameterList markers = new ParameterList();
        for (SqlNode leaf : SqlParser.leaves(tree, new ArrayList<>()))
            if (leaf.type == SqlParser.PARAMETER)
                markers.add(leaf);
        return markers;
    }
}
