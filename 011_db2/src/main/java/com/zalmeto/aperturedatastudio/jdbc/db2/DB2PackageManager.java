package com.zalmeto.aperturedatastudio.jdbc.db2;

import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

import java.sql.SQLException;

/**
 * Hands out the sections of the driver's packages: one numbering per kind of cursor (held over
 * commit or not, scrollable or not), up to the connection's section limit when one is known.
 */
public class DB2PackageManager {
  private final DrdaConnection drdaConnection;
  private final DB2ImplConnection implConnection;
  private final int[] lastSection = new int[4];

  public DB2PackageManager(DrdaConnection drdaConnection, DB2ImplConnection implConnection) {
    this.drdaConnection = drdaConnection;
    this.implConnection = implConnection;
  }

  public synchronized int allocateSection(boolean holdCursor, boolean scrollable) throws SQLException {
    int kind = (holdCursor ? 2 : 0) + (scrollable ? 1 : 0);
    int section = lastSection[kind] + 1;
    if (drdaConnection.maxPackageSection > 0 && section > drdaConnection.maxPackageSection)
      throw implConnection.exceptions.createException(7019, new String[]{Integer.toString(section)}, "HY000");
    lastSection[kind] = section;
    return section;
  }
}
