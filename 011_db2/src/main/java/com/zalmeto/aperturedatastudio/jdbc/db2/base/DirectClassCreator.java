/*
 * Builds the driver's connection, statement, result set, metadata, wrapper and exception objects
 * by calling each class's constructor directly, with one factory method per kind of object.
 * Whatever a constructor throws, including SQLException, reaches the caller unchanged, and no
 * method returns null on its own. Three methods choose between a plain class and a failover class
 * by reading the connection's failoverMode: zero gives the plain class and any other value gives
 * the failover class. The wrapper methods pass a jdbcx wrapper both the object it wraps and the
 * connection wrapper it belongs to.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbcx.db2.base.BaseConnectionWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.BasePooledConnection;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.CallableStatementWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.DataSourceImpl;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.DatabaseMetaDataWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.PreparedStatementWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.ResultSetWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.StatementWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.XAConnectionImpl;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** A class that creates objects directly with their constructors.
 */

public class DirectClassCreator implements BaseClassCreator {

    private static String footprint="$Revision$";

	@Override
	public BaseConnection createConnection()  {
		return new BaseConnection();
	} 
	@Override
	public XAConnectionImpl createXAConnection(
					DataSourceImpl dataSource, 
					BaseConnection conn) throws SQLException {
		// The data source and physical connection are handed straight to the constructor, and no
		// null check is made here.
		return new XAConnectionImpl(dataSource,conn);
	}

	
	@Override
	public CallableStatementImpl createCallableStatement(
			BaseConnection connection, 
			String sql,
			int resultSetType,
			int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return new CallableStatementImpl(
			connection, 
			sql,
			resultSetType,
			resultSetConcurrency,
			resultSetHoldability);
	}
	@Override
	public PoolableCallableStatement createPoolableCallableStatement(
			CallableStatementImpl  call,
			LogicalConnection logicalConn) {
		return new PoolableCallableStatement(call,logicalConn);
	}

	@Override
	public CallableStatementAdapter createCallableStatementAdapter(Connection conn)
	{
		return new CallableStatementAdapter(conn);
	}
	
	
    @Override
    public BaseDatabaseMetaData createDatabaseMetaData(BaseConnection conn, MetaDataContext drs) throws SQLException {
        return new BaseDatabaseMetaData(conn, drs);
    }
    

    @Override
    public ParameterMetaDataImpl createParameterMetaData(ParameterRow parameters) {
        return new ParameterMetaDataImpl(parameters);
    }

    @Override
    public BasePreparedStatement createPreparedStatement(
				BaseConnection conn,
				String sql,
				int type,
				int concurrency,
				int holdability,
				boolean isCall,
				ColumnSet columnSet,
				String[] columnNames) throws SQLException {
        // Any nonzero failoverMode, such as 1 or -1, selects FailoverPreparedStatement, and only 0
        // gives a BasePreparedStatement. Both constructors take the same eight arguments in the
        // same order, so the caller cannot tell from the signature which one it got.
        if (conn.failoverMode != 0)
        	return new FailoverPreparedStatement(
                conn,
                sql,
                type,
                concurrency,
                holdability,
				isCall,
				columnSet,
				columnNames);
        else 
			return new BasePreparedStatement(
				conn,
				sql,
				type,
				concurrency,
				holdability,
				isCall,
				columnSet,
    			columnNames);
    }
    @Override
    public PoolablePreparedStatement createPoolablePreparedStatement(
    					BasePreparedStatement ps,
    					LogicalConnection logicalConn) {
        return new PoolablePreparedStatement(ps,logicalConn);
    }

    
    @Override
    public ResultSetImpl createResultSet(
    				StatementImpl qs, 
    				ColumnSet columnSet,
    				ResultCursor pcn) throws SQLException {
    	// The mode is read from the statement's connection, so qs.connection must be set before a
    	// result set is created. A result set follows the failover choice of the connection that
    	// made its statement.
    	if (qs.connection.failoverMode != 0)
			return new FailoverResultSet(qs,columnSet,pcn);
		else
			return new ResultSetImpl(qs,columnSet,pcn);
    }

    @Override
    public ColumnMetaData createResultSetMetaData(Object columnSet, BaseExceptions exceptions)
    {
    	// columnSet is typed as Object and passed on as is; this factory does not check its type.
    	return new ColumnMetaData(columnSet, exceptions);	
    }
	
	
	@Override
	public StatementImpl createStatement(
				BaseConnection connection,
				int resultSetType,
				int resultSetConcurrency,
				int resultSetHoldability
				) throws SQLException 
	{
		
		// Same test as createPreparedStatement with the branches swapped: 0 gives a StatementImpl
		// and any other value gives a FailoverStatement.
		if(connection.failoverMode == 0)
			return new StatementImpl(
				connection, 
				resultSetType, 
				resultSetConcurrency, 
				resultSetHoldability);	
		else
			return new FailoverStatement(connection,resultSetType,resultSetConcurrency,resultSetHoldability);
	}
	
	@Override
	public CallableStatementWrapper createCallableStatementWrapper(
    					BaseConnectionWrapper cw, 
    					CallableStatement cs) {
    	return new CallableStatementWrapper(cw,cs);
    }
    @Override
    public BaseConnectionWrapper createConnectionWrapper(
    							BasePooledConnection pcon,
    	    					BaseExceptions exceptions) {
    	return new BaseConnectionWrapper(pcon,exceptions);
    }
    @Override
    public DatabaseMetaDataWrapper createDatabaseMetaDataWrapper(
    					DatabaseMetaData dmd,
    					BaseConnectionWrapper cw) {
		return new DatabaseMetaDataWrapper(dmd,cw);
    }
    @Override
    public BasePooledConnection createPooledConnection(BaseConnection conn) {
    	// The pooled connection is built around the single physical connection given here.
    	return new BasePooledConnection(conn);
     
	}
    @Override
    public PreparedStatementWrapper createPreparedStatementWrapper(
    					BaseConnectionWrapper cw, PreparedStatement ps) {
   		return new PreparedStatementWrapper(cw,ps);
    	
        
    }
    
    @Override
    public ResultSetWrapper createWrappedResultSet(
        					StatementWrapper csw, 
							ResultSet rs,
							BaseConnectionWrapper cw) throws SQLException {
    	// This method also takes the statement wrapper, while createWrappedResultSetFromSet below
    	// builds the same wrapper type without one.
    	return new ResultSetWrapper(csw,rs,cw);
        
	}
    
    @Override
    public ResultSetWrapper createWrappedResultSetFromSet(
						ResultSet rs,
						BaseConnectionWrapper cw) throws SQLException {
		return new ResultSetWrapper(rs,cw);
        
	}
    
    @Override
    public StatementWrapper createStatementWrapper(
					BaseConnectionWrapper cw,
					Statement s) {
    	return new StatementWrapper(cw,s);
    }
    
    @Override
    public BaseExceptions createExceptions(String severity) throws SQLException {
        return new BaseExceptions(severity);
    }
    
    @Override
    public BaseExceptions createExceptionsFromMessages( BaseMessages messages,	boolean nt4) 
        throws SQLException {
        // Exception sets are built either from a severity string in createExceptions or from a
        // message set plus the nt4 flag here, and both paths return the same BaseExceptions type.
        return new BaseExceptions(messages,nt4);
    }

}
