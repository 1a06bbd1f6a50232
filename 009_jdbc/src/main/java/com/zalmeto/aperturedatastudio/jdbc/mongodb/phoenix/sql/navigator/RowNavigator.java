package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;

/**
 * The rows of a result held in memory, with a cursor over them (HSQLDB's RowSetNavigator and
 * RowSetNavigatorClient). The cursor starts before the first row; next() moves it and the current
 * row is read until the next move.
 */
public class RowNavigator implements Navigator {

    private static final Object[][] NO_ROWS = new Object[0][];

    Object[][] table;
    int size;
    int currentPos = -1;
    int rowOffset;

    public RowNavigator() {
        this.table = NO_ROWS;
    }

    public RowNavigator(int capacity) {
        this.table = capacity > 0 ? new Object[capacity][] : NO_ROWS;
    }

    /** Appends a row. */
    public void add(Object[] row) {
        if (size == table.length) {
            Object[][] grown = new Object[Math.max(8, size * 2)][];
            System.arraycopy(table, 0, grown, 0, size);
            table = grown;
        }
        table[size++] = row;
    }

    public boolean hasNext() {
        return currentPos < size - 1;
    }

    /** Moves to the next row; false, with the cursor after the last row, when there is none. */
    public boolean next() {
        if (hasNext()) {
            currentPos++;
            return true;
        }
        currentPos = size;
        return false;
    }

    /** Moves to the next row and returns it, or null after the last row. */
    public Object[] getNext() {
        return next() ? table[currentPos] : null;
    }

    public Object[] nextRow() {
        return getNext();
    }

    public Object[] nextValues() {
        return getNext();
    }

    public Object[] getRow() {
        return getNext();
    }

    /** The row under the cursor, or null before the first and after the last row. */
    public Object[] getCurrentRow() {
        return currentPos >= 0 && currentPos < size ? table[currentPos] : null;
    }

    public Object[] getValues() {
        return getCurrentRow();
    }

    public Object[] getRowValues() {
        return getCurrentRow();
    }

    public Object[] currentRow() {
        return getCurrentRow();
    }

    public int size() {
        return size;
    }

    public int getSize() {
        return size;
    }

    @Override
    public int getRowCount() {
        return size;
    }

    /** The number of values in the rows: the length of the first row, 0 when there are no rows. */
    public int columnCount() {
        return size == 0 ? 0 : table[0].length;
    }

    /** The row at the position, counted from the first row the navigator holds. */
    public Object[] getRowAt(int index) {
        return index >= 0 && index < size ? table[index] : null;
    }

    /** Puts the cursor back before the first row. */
    public void reset() {
        currentPos = -1;
    }

    /** Removes all rows. */
    public void clear() {
        table = NO_ROWS;
        size = 0;
        currentPos = -1;
    }

    public void release() {
        clear();
    }

    @Override
    public void setRowOffset(int offset) {
        this.rowOffset = offset;
    }

    public int getRowOffset() {
        return rowOffset;
    }

    @Override
    public void addToLog(LogBuilder log, String label) {
        if (label != null) {
            log.addText(label);
        }
        log.addLogPair("rowOffset", rowOffset).addLogPair("rowCount", size);
    }
}
