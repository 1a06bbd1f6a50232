package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.LogMessageBuilder;

/**
 * A forward cursor over the rows of a result or over the parameter rows of a batch (HSQLDB's
 * RowSetNavigator). The position starts before the first row; next() moves to the following row.
 * startRow is the index of this block's first row within the whole result.
 */
public abstract class ParameterBatch {

    protected int size;
    protected int currentPos = -1;
    protected int startRow;

    /** The row at the current position. */
    public abstract Object[] getCurrentRow();

    /** Appends a row at the end. */
    public abstract void add(Object[] row);

    /** Removes all rows and moves before the first. */
    public abstract void clear();

    /** Frees the rows; the cursor is empty afterwards. */
    public abstract void release();

    public void addRow(Object[] row) {
        add(row);
    }

    public int getSize() {
        return size;
    }

    public boolean hasNext() {
        return currentPos < size - 1;
    }

    public boolean next() {
        if (hasNext()) {
            currentPos++;
            return true;
        }
        currentPos = size;
        return false;
    }

    /** Moves to the next row and returns it, or null after the last row. */
    public Object[] nextParams() {
        return next() ? getCurrentRow() : null;
    }

    public Object[] nextRow() {
        return nextParams();
    }

    public Object[] getCurrent() {
        return getCurrentRow();
    }

    public Object[] getRow() {
        return getCurrentRow();
    }

    /** Moves before the first row. */
    public void reset() {
        currentPos = -1;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public int getStartRow() {
        return startRow;
    }

    /** Adds the size, start row and position to a log message, under the label when given. */
    public void appendLog(LogMessageBuilder log, String label) {
        if (label != null) {
            log.addSection(label);
        }
        log.addLogPair("size", size).addLogPair("startRow", startRow).addLogPair("position", currentPos);
        if (label != null) {
            log.endSection();
        }
    }
}
