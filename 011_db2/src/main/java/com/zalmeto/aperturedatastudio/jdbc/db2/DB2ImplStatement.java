package com.zalmeto.aperturedatastudio.jdbc.db2;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.ParameterRow;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaStatementRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.ConnectionEvent;

import java.sql.SQLException;

/**
 * A Db2 statement: its DRDA request, the parameter row being sent, and how many of the result sets
 * of a reply are its own (the rest are a procedure's extra ones). metaDataKind is nonzero for the
 * catalog queries of DatabaseMetaData, whose results are metadata result sets.
 */
public class DB2ImplStatement implements ConnectionEvent {
  public final DB2ImplConnection implConnection;
  public DrdaStatementRequest request;
  public ParameterRow currentParameters;
  public int metaDataKind;
  private final int resultSetCount;

  public DB2ImplStatement(DB2ImplConnection implConnection, int metaDataKind, int resultSetCount) {
    this.implConnection = implConnection;
    this.metaDataKind = metaDataKind;
    this.resultSetCount = resultSetCount;
  }

  public int getResultSetCount() {
    return resultSetCount;
  }

  /** A result set of this statement's request, of the metadata kind for a catalog query. */
  public DB2ImplResultSet createResultSetImpl() throws SQLException {
    return metaDataKind != 0 ? new DB2ImplResultSetDatabaseMetaData(request, implConnection.drdaConnection)
        : new DB2ImplResultSet(request, implConnection.drdaConnection);
  }
}
