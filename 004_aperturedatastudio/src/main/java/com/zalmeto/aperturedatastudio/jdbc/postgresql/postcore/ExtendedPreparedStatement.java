package com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore;

import java.sql.SQLException;

/**
 * The statement engine as the connection's statements drive it: a prepared statement past its
 * prepare threshold binds its named statement again and keeps the fields described for it, and
 * a {call ...} escape runs as a call.
 */
public class ExtendedPreparedStatement extends ExtendedStatement {

  ExtendedPreparedStatement(ExtendedConnection connection) {
    super(connection);
  }

  @Override
  public void execute() throws SQLException {
    if (preparedOnThreshold) {
      usesNamedStatement = false;
    }
    super.execute();
  }

  @Override
  public void setCall(String function, boolean functionCall) {
    describeQuery = function;
    isFunctionCall = functionCall;
    allocateParamFlags(query.getParameterCount());
  }
}
