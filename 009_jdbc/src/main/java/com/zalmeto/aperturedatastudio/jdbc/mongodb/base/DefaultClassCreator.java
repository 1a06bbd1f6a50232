/*
 * Builds each driver object (connections, statements, result sets, metadata, pooled, XA and
 * wrapper objects, and exception helpers) by calling its constructor directly and passing the
 * arguments straight through. Statements, prepared statements and result sets pick their class
 * from the owning connection's failoverMode: 0 gives the plain class, and any other value gives
 * the ForFailover subclass. The class has no instance fields, so one instance can serve any number
 * of calls, and exceptions thrown by constructors reach the caller unchanged.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseCallableStatementWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseConnectionWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseDatabaseMetaDataWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BasePooledConnection;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BasePreparedStatementWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseResultSetWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseStatementWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseXAConnection;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.ConnectionSource;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DefaultClassCreator implements BaseClassCreator {

  private static String footprint = "$Revision$";

    /**
     *
     * @return instance of BaseXAConnection
     * @throws SQLException exception
     */
    @Override
    public BaseXAConnection createXAConnection(ConnectionSource bpc, BaseConnection bcadp) throws SQLException {
        // The XA connection is built over both the connection source bpc and the connection bcadp,
        // and nothing is checked before the constructor runs.
        return new BaseXAConnection(bpc, bcadp);
    }

    /**
     *
     * @return Instance of BaseConnection
     */
    @Override
    public BaseConnection createConnection() {
        // Takes no arguments, so the new connection holds only what its no-argument constructor
        // sets.
        return new BaseConnection();
    }

    /**
     *
     * @param bc BaseConnection
     * @param sql java sql
     * @return instance of BaseCallableStatement
     * @throws SQLException exception
     */
    @Override
    public BaseCallableStatement createCallableStatement(BaseConnection bc, String sql, int i, int j, int k) throws SQLException {
        // The sql text and the three ints are passed through unchanged and in the same order.
        return new BaseCallableStatement(bc, sql, i, j, k);
    }

    @Override
    public BaseCallableStatementPoolable createCallableStatementPoolable(BaseCallableStatement bcsp, StatementPool pb) {
        return new BaseCallableStatementPoolable(bcsp, pb);
    }

    @Override
    public BaseCallbleStatement createCallbleStatement(Connection conn){
        // Accepts any java.sql.Connection rather than a BaseConnection, unlike the other statement
        // factories here.
        return new BaseCallbleStatement(conn);
    }

    @Override
    public BaseDatabaseMetaData createDatabaseMetaData(BaseConnection bc, DatabaseMetaDataImpl bbc) throws SQLException {
        return new BaseDatabaseMetaData(bc, bbc);
    }

    @Override
    public BaseParameterMetaData createParameterMetaData(ParameterBinding pb){
        return new BaseParameterMetaData(pb);
    }

    @Override
    public BasePreparedStatement createPreparedStatement(BaseConnection bc, String s, int i, int j, int k, boolean flag, RowDescription fields, String[] acolname) throws SQLException {
        BasePreparedStatement preStmt;
        // A failoverMode of 0 builds a BasePreparedStatement, and any other value, such as 1,
        // builds the BasePreparedStatementForFailover subclass from the same arguments. Callers
        // see only the base type either way.
        if ( bc.failoverMode == 0)
          preStmt = new BasePreparedStatement(bc, s, i, j, k, flag, fields, acolname);
        else
          preStmt = new BasePreparedStatementForFailover(bc, s, i, j, k, flag, fields, acolname);
        return preStmt;
    }

    @Override
    public BasePreparedStatementPoolable createPreparedStatementPoolable(BasePreparedStatement bps, StatementPool pb){
        return new BasePreparedStatementPoolable(bps, pb);
    }

    @Override
    public BaseResultSet createResultSet(BaseStatement bs, RowDescription fields, ResultSetReturn fdv) throws SQLException {
        BaseResultSet brs;
        // The mode is read through the statement's connection, which is the same field
        // createStatement checks, so a statement and its result sets agree while the mode is
        // unchanged. A null statement or connection throws NullPointerException here.
        if (bs.connection.failoverMode == 0)
          brs = new BaseResultSet(bs, fields, fdv);
        else
          brs = new BaseResultSetForFailover(bs, fields, fdv);
        return brs;
    }

    @Override
    public BaseResultSetMetaData createResultSetMetaData(Object obj, BaseExceptions be){
        return new BaseResultSetMetaData(obj, be);
    }

    @Override
    public BaseStatement createStatement(BaseConnection bc, int i, int j, int k) throws SQLException {
        BaseStatement bs;
        // Follows the same rule as createPreparedStatement: 0 gives BaseStatement, and anything
        // else gives BaseStatementForFailover.
        if (bc.failoverMode == 0)
          bs = new BaseStatement(bc, i, j, k);
        else
          bs = new BaseStatementForFailover(bc, i, j, k);
        return bs;
    }

    @Override
    public BaseCallableStatementWrapper createCallableStatementWrapper(BaseConnectionWrapper bcw, CallableStatement cs){
        return new BaseCallableStatementWrapper(bcw, cs);
    }

    @Override
    public BaseConnectionWrapper createConnectionWrapper(BasePooledConnection bpc, BaseExceptions be){
        return new BaseConnectionWrapper(bpc, be);
    }

    @Override
    public BaseDatabaseMetaDataWrapper createDatabaseMetaDataWrapper(DatabaseMetaData dbmd, BaseConnectionWrapper bcw){
        return new BaseDatabaseMetaDataWrapper(dbmd, bcw);
    }

    @Override
    public BasePooledConnection createPooledConnection(BaseConnection bc){
        return new BasePooledConnection(bc);
    }

    @Override
    public BasePreparedStatementWrapper createPreparedStatementWrapper(BaseConnectionWrapper bcw, PreparedStatement ps){
        return new BasePreparedStatementWrapper(bcw, ps);
    }

    @Override
    public BaseResultSetWrapper createStatementResultSetWrapper(BaseStatementWrapper bsw, ResultSet rs, BaseConnectionWrapper bcw) throws SQLException {
        // Also passes the statement wrapper, so the result set wrapper is linked to the statement
        // wrapper that produced it. createResultSetWrapper below omits that argument.
        return new BaseResultSetWrapper(bsw, rs, bcw);
    }

    @Override
    public BaseResultSetWrapper createResultSetWrapper(ResultSet rs, BaseConnectionWrapper bcw) throws SQLException {
        return new BaseResultSetWrapper(rs, bcw);
    }

    @Override
    public BaseStatementWrapper createStatementWrapper(BaseConnectionWrapper bcw, Statement st) {
        return new BaseStatementWrapper(bcw, st);
    }

    /**
     * Exception helpers can be built either from a string or from a BaseMessages instance with a
     * flag, and each form goes straight to the matching constructor.
     */
    @Override
    public BaseExceptions createExceptions(String s) throws SQLException {
        return new BaseExceptions(s);
    }


    @Override
    public BaseExceptions createExceptionsFromMessages(BaseMessages be, boolean flag) throws SQLException {
        return new BaseExceptions(be, flag);
    }
}
