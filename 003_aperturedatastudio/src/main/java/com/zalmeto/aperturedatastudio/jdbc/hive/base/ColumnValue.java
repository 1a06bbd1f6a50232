package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.sql.SQLException;

/** A bound parameter: its value handler and the SQL type it was bound with. */
public class ColumnValue {
    public int sqlType;
    protected CommandHandler value;

    public ColumnValue(CommandHandler value, int sqlType) {
        this.value = value;
        this.sqlType = sqlType;
    }

    public CommandHandler getDataType() { return value; }
    public boolean isNull() { return value == null || value.isNull(); }
    public String getString(int max, BaseExceptions e) throws SQLException {
        String s = value.getString(-1, e);
        return s != null && max >= 0 && s.length() > max ? s.substring(0, max) : s;
    }
    public boolean getBoolean(BaseExceptions e) throws SQLException { return value.getBoolean(e); }
    public short getShort(BaseExceptions e) throws SQLException { return value.getShort(e); }
    public int getInt(BaseExceptions e) throws SQLException { return value.getInt(e); }
    public long getLong(BaseExceptions e) throws SQLException { return value.getLong(e); }
    public float getFloat(BaseExceptions e) throws SQLException { return value.getFloat(e); }
    public double getDouble(BaseExceptions e) throws SQLException { return value.getDouble(e); }
    public java.math.BigDecimal getBigDecimal(BaseExceptions e) throws SQLException { return value.getBigDecimal(e); }
    public byte[] getBytes(int max, BaseExceptions e) throws SQLException { return value.getBytes(max, null, e); }
    public java.sql.Date getDate(BaseExceptions e) throws SQLException { return value.getDate(-1, e); }
    public java.sql.Timestamp getTimestamp(BaseExceptions e) throws SQLException { return value.getTimestamp(null, e); }
}
