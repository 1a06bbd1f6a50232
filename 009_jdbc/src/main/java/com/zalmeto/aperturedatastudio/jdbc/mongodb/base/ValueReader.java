package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLException;

/** What data values read themselves from (DataValue.readData), in the order they were written. */
public interface ValueReader {
    boolean readBoolean() throws SQLException;

    int readInt() throws SQLException;

    long readLong() throws SQLException;

    String readString() throws SQLException;
}
