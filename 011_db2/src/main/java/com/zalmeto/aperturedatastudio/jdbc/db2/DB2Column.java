package com.zalmeto.aperturedatastudio.jdbc.db2;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;

/** A result column as the server described it, with the Db2 details beside the common ones. */
public class DB2Column extends ColumnDescriptor {
  public String baseName;
  public String catalog;
  public String schemaName;
  public String codePage;
  public CharConverter charset;
  public int flags;
  public int signedFlag;
  public int sizeFactor;
  public boolean isLocator;
  /** Whether the server may hold no value in the column. */
  public boolean nullable;
  /** Described in the format of servers before protocol level 7. */
  public boolean oldFormat;
}
