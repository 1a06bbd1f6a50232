package com.zalmeto.aperturedatastudio.jdbc.db2;

import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaStatementRequest;

import java.sql.SQLException;

/** A result set of a catalog query made for DatabaseMetaData. */
public class DB2ImplResultSetDatabaseMetaData extends DB2ImplResultSet {
  public DB2ImplResultSetDatabaseMetaData(DrdaStatementRequest request, DrdaConnection drda) throws SQLException {
    super(request, drda);
  }
}
