package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io;

/** The error of one row of a change: where it came from, the row, and what went wrong. */
public class RowError {
    private final Object source;
    private final int row;
    private String message;
    private String sqlState;
    private int errorCode;

    public RowError(Object source, int row) {
        this.source = source;
        this.row = row;
    }

    public Object getSource() {
        return source;
    }

    public int getRow() {
        return row;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSqlState() {
        return sqlState;
    }

    public void setSqlState(String sqlState) {
        this.sqlState = sqlState;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /** The vendor code is the error code by another name. */
    public void setVendorCode(int vendorCode) {
        this.errorCode = vendorCode;
    }
}
