package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;

/**
 * A character value held as one String, such as a CLOB read whole.
 */
public class CharClobData extends BaseData {

  protected String stringValue;

  public CharClobData() {
    type = 53;
  }

  /** Any object is taken as its string form. */
  @Override
  public void setObject(int sqlType, Object value) throws SQLException {
    setData(sqlType, value);
  }

  @Override
  public void setData(int type, Object object) throws SQLException {
    pendingConversion = false;
    pendingObjects = null;
    isNull = object == null;
    stringValue = isNull ? null : object.toString();
  }

  /** Takes the value of another BaseData as a string. */
  public void setValue(BaseData baseData) throws SQLException {
    populate(baseData);
    if (!isNull)
      stringValue = baseData.getString(-1, connection.exceptions);
  }

  @Override
  public Object getObject() {
    return isNull ? null : stringValue;
  }

  @Override
  public String getString(int maxLength, BaseExceptions e) {
    if (isNull)
      return null;
    return maxLength != -1 && stringValue.length() > maxLength ? stringValue.substring(0, maxLength) : stringValue;
  }

  @Override
  public void write(ProtocolWriter pw) throws SQLException {
    if (isNull)
      pw.writeInt(-1);
    else {
      pw.writeInt(stringValue.length());
      pw.writeChars(stringValue.toCharArray(), 0, stringValue.length());
    }
  }

  @Override
  public void read(ProtocolReader pr) throws SQLException {
    int length = pr.readInt();
    isNull = length == -1;
    if (!isNull) {
      char[] chars = new char[length];
      pr.readChars(chars, 0, length);
      stringValue = new String(chars);
    }
    pendingConversion = false;
    pendingObjects = null;
  }
}
