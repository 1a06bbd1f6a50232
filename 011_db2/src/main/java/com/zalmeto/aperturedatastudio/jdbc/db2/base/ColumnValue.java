package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;

import java.sql.SQLException;

/**
 * One parameter or column slot of a row: the value it holds now, with the slot's SQL type,
 * scale and converter. The set methods store into that value.
 */
public class ColumnValue {
  public BaseConnection connection;
  public BaseData data;
  public int sqlType;
  public int scale;
  public CharConverter charset;

  public ColumnValue(BaseConnection connection) {
    this.connection = connection;
  }

  public BaseData getData() {
    return data;
  }

  /** The type code of the value held, or the slot's SQL type while it holds none. */
  public int getType() {
    return data == null ? sqlType : data.type;
  }

  public boolean isNull() throws SQLException {
    return data == null || data.isNull();
  }

  public void setString(String value) throws SQLException {
    data.setString(value);
  }

  public void setBoolean(boolean value) throws SQLException {
    data.setBoolean(value);
  }

  public void setByte(byte value) throws SQLException {
    data.setByte(value);
  }

  public void setBytes(byte[] bytes, int type) throws SQLException {
    data.setBytes(bytes, type);
  }

  public void setDateValue(DateValue value) throws SQLException {
    data.setObject(value);
  }

  public void setValue(short value) throws SQLException {
    data.setShort(value);
  }

  public void setIntValue(int value) throws SQLException {
    data.setInt(value);
  }

  public void setLongValue(long value) throws SQLException {
    data.setLong(value);
  }

  public void setValue(float value) throws SQLException {
    data.setFloat(value);
  }

  public void setValue(double value) throws SQLException {
    data.setDouble(value);
  }

  /** Takes the value of another holder. */
  public void setValue(BaseData value) throws SQLException {
    data.populate(value);
  }
}
