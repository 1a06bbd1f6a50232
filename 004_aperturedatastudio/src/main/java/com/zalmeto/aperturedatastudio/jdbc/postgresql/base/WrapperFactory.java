package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.BaseConnectionWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.MetaDataWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.MetaDataWrapperImpl;
import com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.ResultSetWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.ResultSetWrapperImpl;
import com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.StatementWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.StatementWrapperImpl;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Creates the connections, and the pooled-connection wrappers of statements, result sets and
 * metadata (plain wrappers, without finalizers).
 */
public abstract class WrapperFactory implements BaseClassCreator {

  @Override
  public BaseConnection newConnection() {
    return new BaseConnection();
  }

  public MetaDataWrapper createDatabaseMetaData(DatabaseMetaData metaData, BaseConnectionWrapper connWrap) {
    return new MetaDataWrapperImpl(metaData, connWrap);
  }

  public ResultSetWrapper createResultSetForStatement(StatementWrapper stmtWrap, ResultSet rset, BaseConnectionWrapper connWrap) throws SQLException {
    return new ResultSetWrapperImpl(stmtWrap, rset, connWrap);
  }

  public ResultSetWrapper createResultSet(ResultSet rset, BaseConnectionWrapper connWrap) throws SQLException {
    return new ResultSetWrapperImpl(rset, connWrap);
  }

  public StatementWrapper createStatement(BaseConnectionWrapper connWrap, Statement statement) {
    return new StatementWrapperImpl(connWrap, statement);
  }
}
