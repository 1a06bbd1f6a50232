package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * The rows a bulk operation loads, read from a result set; columns are numbered from 0.
 */
public class SourceReader {

    private final ResultSet rows;

    public SourceReader(ResultSet rows) {
        this.rows = rows;
    }

    /** Moves to the next row; false at the end. */
    public boolean read() throws SQLException {
        return rows.next();
    }

    public boolean isNull(int column) throws SQLException {
        return rows.getObject(column + 1) == null;
    }

    public String getString(int column) throws SQLException {
        return rows.getString(column + 1);
    }

    public int getInt(int column) throws SQLException {
        return rows.getInt(column + 1);
    }

    public long getLong(int column) throws SQLException {
        return rows.getLong(column + 1);
    }

    public double getDouble(int column) throws SQLException {
        return rows.getDouble(column + 1);
    }

    public BigDecimal getBigDecimal(int column) throws SQLException {
        return rows.getBigDecimal(column + 1);
    }

    public boolean getBoolean(int column) throws SQLException {
        return rows.getBoolean(column + 1);
    }

    public byte[] getBytes(int column) throws SQLException {
        return rows.getBytes(column + 1);
    }

    /** A date, time or timestamp column as a point in time. */
    public DateTimeValue getDateTime(int column) throws SQLException {
        Timestamp t = rows.getTimestamp(column + 1);
        return t == null ? null : new DateTimeValue(t.getTime(), t.getNanos());
    }
}
