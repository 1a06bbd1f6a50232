package com.zalmeto.aperturedatastudio.jdbc.hive.base;

/** A settable SMALLINT cell of a result built by the driver. */
public class ShortCell extends BaseShortValue {
    public ShortCell(BaseConnection connection) {
        super(connection, java.sql.Types.SMALLINT);
        isNull = true;
    }

    @Override
    public void setShort(short value) {
        shortValue = value;
        isNull = false;
    }

    @Override
    public void setInt(int value) {
        setShort((short) value);
    }

    @Override
    public void setString(String value) {
        if (value == null) setNull(); else setInt(Integer.parseInt(value.trim()));
    }
}
