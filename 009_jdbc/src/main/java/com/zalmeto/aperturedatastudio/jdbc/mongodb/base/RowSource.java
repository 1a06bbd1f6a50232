package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampValue;

import java.math.BigDecimal;
import java.sql.SQLException;

/** The rows a bulk load reads: read() moves to the next row; columns are 0-based. */
public interface RowSource {
    boolean read() throws SQLException;

    boolean isNull(int column) throws SQLException;

    String getString(int column) throws SQLException;

    byte[] getBytes(int column) throws SQLException;

    int getInt(int column) throws SQLException;

    long getLong(int column) throws SQLException;

    BigDecimal getBigDecimal(int column) throws SQLException;

    double getDouble(int column) throws SQLException;

    boolean getBoolean(int column) throws SQLException;

    /** A date, time or timestamp as epoch seconds and nanoseconds (no zone). */
    TimestampValue getTimestamp(int column) throws SQLException;
}
