package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;

/** A character value supplied as a Reader; the reader is held as given until it is read or encoded. */
public abstract class BaseCharacterStreamData extends BaseData {
  protected Reader reader;

  @Override
  public void setData(int type, Object object) throws SQLException {
    this.type = type;
    pendingConversion = false;
    pendingObjects = null;
    isNull = object == null;
    reader = (Reader) object;
  }

  @Override
  public void populate(BaseData bd) throws SQLException {
    super.populate(bd);
    if (bd instanceof BaseCharacterStreamData)
      reader = ((BaseCharacterStreamData) bd).reader;
  }

  @Override
  public Object getObject() throws SQLException {
    return isNull ? null : reader;
  }

  @Override
  public Reader getCharacterStream(int maxSize, BaseConnection conn, BaseExceptions e) throws SQLException {
    return isNull ? null : reader;
  }

  /** Writes the null flag, then the characters the reader still holds, preceded by their count. */
  @Override
  public void write(ProtocolWriter pw) throws SQLException {
    pw.writeBoolean(isNull);
    if (isNull)
      return;
    StringBuilder text = new StringBuilder();
    char[] chunk = new char[4096];
    try {
      for (int n; (n = reader.read(chunk)) != -1; )
        text.append(chunk, 0, n);
    } catch (IOException ex) {
      throw new SQLException(ex.getMessage(), "HY000", ex);
    }
    char[] chars = text.toString().toCharArray();
    pw.writeInt(chars.length);
    pw.writeChars(chars, 0, chars.length);
    reader = new StringReader(text.toString());
  }

  @Override
  public void read(ProtocolReader pr) throws SQLException {
    isNull = pr.readBoolean();
    if (isNull) {
      reader = null;
      return;
    }
    char[] chars = new char[pr.readInt()];
    pr.readChars(chars, 0, chars.length);
    reader = new StringReader(new String(chars));
  }
}
