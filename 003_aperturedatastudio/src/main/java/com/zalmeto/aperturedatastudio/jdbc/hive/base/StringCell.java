package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.sql.SQLException;

/** A settable character cell of a result built by the driver. */
public class StringCell extends BaseValue {
    protected String value;

    public StringCell() {
        this(null);
    }

    public StringCell(BaseConnection connection) {
        super(connection, java.sql.Types.VARCHAR);
        isNull = true;
    }

    @Override
    public void setString(String value) {
        this.value = value;
        this.isNull = value == null;
    }

    @Override
    public String getString(int scale, BaseExceptions exceptions) throws SQLException {
        return isNull ? null : value;
    }
}
