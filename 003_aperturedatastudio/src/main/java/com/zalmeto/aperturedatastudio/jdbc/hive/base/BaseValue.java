package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.sql.SQLException;

/** A value that can be duplicated for the rows a result keeps. */
public abstract class BaseValue extends CommandHandler {
    protected BaseValue(BaseConnection connection, int type) {
        super(connection, type);
    }

    public BaseValue duplicate() throws SQLException {
        return (BaseValue) copy();
    }
}
