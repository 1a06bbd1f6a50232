package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.io.InputStream;
import java.sql.SQLException;

/** A LOB value supplied as a stream; the stream is held as given until it is read or buffered. */
public abstract class AbstractLob extends BaseData {
  protected InputStream stream;

  protected void init(BaseConnection c) {
    setConnection(c);
  }

  /** Takes the value of another binding. */
  public void setBinding(BaseData bd) throws SQLException {
    populate(bd);
    if (bd instanceof AbstractLob)
      stream = ((AbstractLob) bd).stream;
  }

  @Override
  public void setData(int type, Object object) throws SQLException {
    this.type = type;
    pendingConversion = false;
    pendingObjects = null;
    isNull = object == null;
    stream = (InputStream) object;
  }
}
