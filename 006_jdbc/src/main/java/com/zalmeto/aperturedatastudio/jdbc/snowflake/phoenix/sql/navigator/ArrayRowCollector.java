package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator;

import java.util.Arrays;

/**
 * Rows held in an array that grows as rows are added (HSQLDB's RowSetNavigatorClient): the rows
 * a statement returns to the driver, or the parameter rows of a batch.
 */
public class ArrayRowCollector extends ParameterBatch {

    private static final Object[][] NO_ROWS = new Object[0][];

    private Object[][] table;

    public ArrayRowCollector() {
        this(8);
    }

    public ArrayRowCollector(int initialCapacity) {
        table = new Object[Math.max(initialCapacity, 1)][];
    }

    @Override
    public Object[] getCurrentRow() {
        if (currentPos < 0 || currentPos >= size) {
            return null;
        }
        return table[currentPos];
    }

    @Override
    public void add(Object[] row) {
        if (size == table.length) {
            table = Arrays.copyOf(table, Math.max(table.length * 2, 8));
        }
        table[size++] = row;
    }

    @Override
    public void clear() {
        Arrays.fill(table, 0, size, null);
        size = 0;
        reset();
    }

    @Override
    public void release() {
        table = NO_ROWS;
        size = 0;
        reset();
    }
}
