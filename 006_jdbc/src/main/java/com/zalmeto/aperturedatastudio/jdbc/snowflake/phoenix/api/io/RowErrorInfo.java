package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io;

/**
 * This class is used to pass back information about an error that occurred while processing a single row.
 */
public class RowErrorInfo {
    static String footprint = "$Revision$";

    private final int tableNumber;
    private final int rowNumber;
    private String message;
    private String sqlState;
    private int column;

    /**
     * The message and SQL state stay null and the column stays 0 until they are set.
     */
    public RowErrorInfo(final int tableNumber, final int rowNumber) {
        this.tableNumber = tableNumber;
        this.rowNumber = rowNumber;
    }

    /**
     * Copies the error with the table number folded into the row number.
     */
    public RowErrorInfo(final int rowsPerTable, final RowErrorInfo info) {
        // The table number becomes 0 and rows are numbered across all tables: rowsPerTable 100,
        // table 2 and row 5 give row 205. Rows of a table must stay below rowsPerTable or the
        // numbers collide, and products past Integer.MAX_VALUE wrap to negative.
        this.tableNumber = 0;
        this.rowNumber = rowsPerTable * info.tableNumber + info.rowNumber;
        this.message = info.message;
        this.sqlState = info.sqlState;
        this.column = info.column;
    }

    /**
     * Get the table number
     */
    public int getTableNumber() {
        return this.tableNumber;
    }

    /**
     * Get the row number
     */
    public int getRowNumber() {
        return this.rowNumber;
    }

    /**
     * Set the error message
     */
    public void setMessage(final String message) {
        this.message = message;
    }

    /**
     * Get the error message
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Set the SQL state
     */
    public void setSqlState(final String sqlState) {
        this.sqlState = sqlState;
    }

    /**
     * Get the SQL error state
     */
    public String getSqlState() {
        return this.sqlState;
    }

    public void setColumn(final int column) {
        this.column = column;
    }

    /**
     * Get column
     */
    public int getColumn() {
        return this.column;
    }
}
