package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator;

/**
 * A block of rows that a producer fills while reading a result, and that blocks taken from the
 * asynchronous fetch queue are merged into.
 */
public class AppendableNavigator extends RowNavigator {

    public AppendableNavigator() {
        super(16);
    }

    public void addRow(Object[] row) {
        add(row);
    }
}
