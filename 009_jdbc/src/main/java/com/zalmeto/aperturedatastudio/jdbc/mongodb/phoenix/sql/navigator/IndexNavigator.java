package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator;

/**
 * The rows of a table in the order of one of its indexes.
 */
public class IndexNavigator extends RowNavigator {

    public IndexNavigator() {
        super(16);
    }
}
