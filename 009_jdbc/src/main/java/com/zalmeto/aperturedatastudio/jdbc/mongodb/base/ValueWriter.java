package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLException;

/** Where data values write themselves (DataValue.writeData). */
public interface ValueWriter {
    void writeBoolean(boolean value) throws SQLException;

    void writeInt(int value) throws SQLException;

    void writeLong(long value) throws SQLException;

    void writeString(String value) throws SQLException;
}
