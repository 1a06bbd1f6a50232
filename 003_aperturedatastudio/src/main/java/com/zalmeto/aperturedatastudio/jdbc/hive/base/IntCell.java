package com.zalmeto.aperturedatastudio.jdbc.hive.base;

/** A settable INTEGER cell of a result built by the driver. */
public class IntCell extends BaseIntegerValue {
    public IntCell(BaseConnection connection) {
        super(connection, java.sql.Types.INTEGER);
        isNull = true;
    }

    @Override
    public void setInt(int value) {
        intValue = value;
        isNull = false;
    }

    @Override
    public void setString(String value) {
        if (value == null) setNull(); else setInt(Integer.parseInt(value.trim()));
    }
}
