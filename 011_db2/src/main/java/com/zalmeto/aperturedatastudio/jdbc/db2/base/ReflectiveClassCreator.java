/*
 * Builds the same kinds of objects as DirectClassCreator, but loads a class by its fully qualified
 * name with Class.forName, creates it through its no-argument constructor, casts it to the return
 * type and then passes the arguments to an init method on the new object. If loading,
 * instantiating or casting fails, the exception is swallowed and the method returns null, so
 * callers must be ready for a null result. Where the init call sits inside the same try, its
 * failures, including SQLException, also yield null. Where it sits after the try, its exceptions
 * reach the caller. The statement, prepared statement and result set methods pick a failover class
 * when the connection's failoverMode is nonzero.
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

/** A class that creates objects reflectively
 * so that newer versions of JDBC can be used
 */

public class ReflectiveClassCreator implements BaseClassCreator {

	private static String footprint="$Revision$";

	/**
	 * Class names loaded by the factory methods below. Each must be on the classpath, extend the
	 * type its method returns, and have an accessible no-argument constructor. The two result set
	 * wrapper methods share one name, and so do the two exception methods.
	 */
	private static String statementWrapperClassName = "com.zalmeto.aperturedatastudio.jdbcx.db2.base.BaseStatementWrapper40";
	private static String callableStatementClassName = "com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseCallableStatement40";
	private static String poolableCallableStatementClassName = "com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseCallableStatementPoolable40";
	private static String callableStatementAdapterClassName = "com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseCallbleStatement40";
	private static String connectionClassName = "com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection40";
	private static String databaseMetaDataClassName = "com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseDatabaseMetaData40";
	private static String parameterMetaDataClassName = "com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseParameterMetaData40";
	private static String preparedStatementClassName = "com.zalmeto.aperturedatastudio.jdbc.db2.base.BasePreparedStatement40";
	private static String xaConnectionClassName = "com.zalmeto.aperturedatastudio.jdbcx.db2.base.BaseXAConnection40";
	private static String preparedStatementWrapperClassName = "com.zalmeto.aperturedatastudio.jdbcx.db2.base.BasePreparedStatementWrapper40";
	private static String resultSetWrapperClassName = "com.zalmeto.aperturedatastudio.jdbcx.db2.base.BaseResultSetWrapper40";
	private static String pooledConnectionClassName = "com.zalmeto.aperturedatastudio.jdbcx.db2.base.BasePooledConnection40";
	private static String databaseMetaDataWrapperClassName = "com.zalmeto.aperturedatastudio.jdbcx.db2.base.BaseDatabaseMetaDataWrapper40";
	private static String connectionWrapperClassName = "com.zalmeto.aperturedatastudio.jdbcx.db2.base.BaseConnectionWrapper40";
	private static String callableStatementWrapperClassName = "com.zalmeto.aperturedatastudio.jdbcx.db2.base.BaseCallableStatementWrapper40";
	private static String statementClassName = "com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseStatement40";
	private static String resultSetMetaDataClassName = "com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseResultSetMetaData40";
	private static String resultSetClassName = "com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseResultSet40";
	private static String poolablePreparedStatementClassName = "com.zalmeto.aperturedatastudio.jdbc.db2.base.BasePreparedStatementPoolable40";
	private static String exceptionsClassName = "com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseExceptions40";
	private static String failoverStatementClassName = "com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseStatement40ForFailover";
	private static String failoverPreparedStatementClassName = "com.zalmeto.aperturedatastudio.jdbc.db2.base.BasePreparedStatement40ForFailover";
	private static String failoverResultSetClassName = "com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseResultSet40ForFailover";
	
	@Override
	public BaseConnection createConnection()  {
		BaseConnection conn = null;
		try {
			// No init method is called here, unlike the other methods. Any failure, including a
			// missing class or a failed cast, leaves conn null, and that null is returned.
			conn = (BaseConnection) Class.forName(connectionClassName).newInstance();
		}
		catch (Exception e) {}
		return conn;
	} 
	@Override
	public XAConnectionImpl createXAConnection(
					DataSourceImpl dataSource, 
					BaseConnection conn) throws SQLException {
		XAConnectionImpl xaconn = null;
		try {
			xaconn = (XAConnectionImpl) Class.forName(xaConnectionClassName).newInstance();
		}
        catch (Exception e)
        {
        }  
		// initXAConnection runs outside the try, so its SQLException reaches the caller, while a
		// failed load returns null silently.
		if (xaconn != null) {
			xaconn.initXAConnection(dataSource,conn);
		}
		return xaconn;
	}

	
	@Override
	public CallableStatementImpl createCallableStatement(
			BaseConnection connection, 
			String sql,
			int resultSetType,
			int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		CallableStatementImpl call = null;
		try {
			call = (CallableStatementImpl) Class.forName(callableStatementClassName).newInstance();
		}
        catch (Exception e)
        {
        }  
		// Only the load is guarded, as in createXAConnection, so errors from initCallableStatement
		// propagate to the caller.
		if (call != null) {
			call.initCallableStatement(connection,sql,
							resultSetType,
							resultSetConcurrency,
							resultSetHoldability);
		}
		return call;
	}

	@Override
	public PoolableCallableStatement createPoolableCallableStatement(
			CallableStatementImpl  call,
			LogicalConnection logicalConn) {
		PoolableCallableStatement call2 = null;
		try {
			call2 = (PoolableCallableStatement) Class.forName(poolableCallableStatementClassName).newInstance();
		}
        catch (Exception e)
        {
        } 
		if (call2 != null) {
			// The init call sits outside the try, so an unchecked exception from it reaches the
			// caller instead of turning into null.
			call2.initPoolableCallable(call,logicalConn);
		}
		return call2;
	}


	@Override
	public CallableStatementAdapter createCallableStatementAdapter(Connection conn)
	{
		CallableStatementAdapter as = null;
		try {
			as = (CallableStatementAdapter) Class.forName(callableStatementAdapterClassName).newInstance();
			// Here the init call is inside the try, so any exception from initAdapter also results
			// in a null return.
			as.initAdapter(conn);
		}
        catch (Exception e)
        {
        }
		return as;
	}	
	
    @Override
    public BaseDatabaseMetaData createDatabaseMetaData(BaseConnection conn, MetaDataContext drs) {
        BaseDatabaseMetaData dmd = null;
        try {
			dmd = (BaseDatabaseMetaData) Class.forName(databaseMetaDataClassName).newInstance();
			// createDatabaseMetaData declares no SQLException, so failures in initMetaData are
			// caught below and become a null result.
			dmd.initMetaData(conn,drs);
        }
        catch (Exception e)
        {
        }
        return dmd;
    }
    

    @Override
    public ParameterMetaDataImpl createParameterMetaData(ParameterRow parameters) {
		ParameterMetaDataImpl pmrc = null;
        try {
			pmrc = (ParameterMetaDataImpl) Class.forName(parameterMetaDataClassName).newInstance();
			pmrc.initParameterMetaData(parameters);
		} catch (Exception e) {
        }
        return pmrc;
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
        BasePreparedStatement ps = null;
        try {
			// A failoverMode of 0 loads the plain prepared statement class and any other value
			// loads the failover class. The choice is made before loading, so one init call serves
			// both. A null conn ends in the catch and returns null.
			if(conn.failoverMode == 0)
			{
				ps = (BasePreparedStatement) Class.forName(preparedStatementClassName).newInstance();
			}
			else
				ps = (BasePreparedStatement) Class.forName(failoverPreparedStatementClassName).newInstance();
        }
        catch (Exception e)
        {
        }
        if (ps != null) {
			// Runs only when loading succeeded; a SQLException from initPreparedStatement
			// propagates to the caller.
			ps.initPreparedStatement(conn,
							sql,
							type,
							concurrency,
							holdability,
							isCall,
							columnSet,
							columnNames);
		}
		return ps;
    }
    @Override
    public PoolablePreparedStatement createPoolablePreparedStatement(
    					BasePreparedStatement ps,
    					LogicalConnection logicalConn) {

        PoolablePreparedStatement ps2 = null;
        try {
				// Loading and initPoolablePrepared share the try, so either one failing returns
				// null.
				ps2 = (PoolablePreparedStatement) Class.forName(poolablePreparedStatementClassName).newInstance();
				ps2.initPoolablePrepared(ps,logicalConn);
		} catch (Exception e) {
		}
        return ps2;
    }

    
    @Override
    public ResultSetImpl createResultSet(
    				StatementImpl qs, 
    				ColumnSet columnSet,
    				ResultCursor pcn) throws SQLException {
        ResultSetImpl rs = null;
        try {
			// The mode is read from the statement's connection inside the try, so a null qs or
			// qs.connection is caught below and yields null rather than an exception.
			if(qs.connection.failoverMode == 0)
			{
				rs = (ResultSetImpl) Class.forName(resultSetClassName).newInstance();
			}
			else
				rs = (ResultSetImpl) Class.forName(failoverResultSetClassName).newInstance();
        }
        catch (Exception e)
        {
        }
        if (rs != null) 
        {
        	rs.initResultSet(qs,columnSet,pcn);
        }
        return rs;
    }

    @Override
    public ColumnMetaData createResultSetMetaData(Object columnSet, BaseExceptions exceptions)
    {
    	ColumnMetaData rsmd = null;
    	try {
			rsmd = (ColumnMetaData) Class.forName(resultSetMetaDataClassName).newInstance();
			// Exceptions from initialize are swallowed along with load failures.
			rsmd.initialize(columnSet, exceptions);
    	} catch (Exception e) {
    	}
    	return rsmd;		
    }
	
	
	@Override
	public StatementImpl createStatement(
				BaseConnection connection,
				int resultSetType,
				int resultSetConcurrency,
				int resultSetHoldability
				) throws SQLException
		{
		StatementImpl s3 = null;
    	try {
				// connection.failoverMode is read inside the try, so a null connection ends in the
				// catch and the method returns null rather than throwing.
				if(connection.failoverMode == 0)
				{
					s3 = (StatementImpl) Class.forName(statementClassName).newInstance();
				}
				else
					s3 = (StatementImpl) Class.forName(failoverStatementClassName).newInstance();
			}
			catch (Exception e)
			{
			}
        if (s3 != null) {
        	// This init call is outside the try, so its SQLException reaches the caller, and it is
        	// skipped when loading failed.
        	s3.initStatement(
							connection, 
							resultSetType, 
							resultSetConcurrency, 
							resultSetHoldability,
							false);
        }
        return s3;
	}
	
	@Override
	public CallableStatementWrapper createCallableStatementWrapper(
    					BaseConnectionWrapper cw, 
    					CallableStatement cs) {
    	CallableStatementWrapper csw = null;
    	try {
    		// From here on the wrapper methods call their init inside the try, so any failure
    		// while loading or initializing returns null.
    		csw = (CallableStatementWrapper) Class.forName(callableStatementWrapperClassName).newInstance();
    		csw.initCallableWrapper(cw,cs);
    	} catch (Exception e) {
    	}
    	return csw;
    }
    
    @Override
    public BaseConnectionWrapper createConnectionWrapper(
        BasePooledConnection pcon, BaseExceptions exceptions) {
        BaseConnectionWrapper cw = null;
        try {
            cw = (BaseConnectionWrapper) Class
                .forName(connectionWrapperClassName).newInstance();
            cw.initConnectionWrapper(pcon, exceptions);
        } catch (Exception e) {
        }

        return cw;
    }

    @Override
    public DatabaseMetaDataWrapper createDatabaseMetaDataWrapper(
        DatabaseMetaData dmd, BaseConnectionWrapper cw) {
        DatabaseMetaDataWrapper dmdw = null;
        try {
            dmdw = (DatabaseMetaDataWrapper) Class.forName(databaseMetaDataWrapperClassName)
                .newInstance();
            dmdw.initMetaDataWrapper(dmd, cw);
        } catch (Exception e) {
        }
        return dmdw;
    }

    @Override
    public BasePooledConnection createPooledConnection(BaseConnection conn) {
        BasePooledConnection pc = null;
        try {
            // A pooled connection that fails to load or initialize comes back as null, with no
            // exception.
            pc = (BasePooledConnection) Class.forName(pooledConnectionClassName)
                .newInstance();
            pc.initPooledConnection(conn);
        } catch (Exception e) {
        }
        return pc;

    }

    @Override
    public PreparedStatementWrapper createPreparedStatementWrapper(
        BaseConnectionWrapper cw, PreparedStatement ps) {

        PreparedStatementWrapper psw = null;
        try {
            psw = (PreparedStatementWrapper) Class.forName(
                preparedStatementWrapperClassName).newInstance();
            psw.initPreparedWrapper(cw, ps);
        } catch (Exception e) {
        }
        return psw;
    }

    @Override
    public ResultSetWrapper createWrappedResultSet(
        StatementWrapper csw, 
        ResultSet rs,
        BaseConnectionWrapper cw) throws SQLException {
        ResultSetWrapper rsw = null;
        try {
            rsw = (ResultSetWrapper) Class
                .forName(resultSetWrapperClassName).newInstance();
            // Both result set wrapper methods load the same class and differ only in the init
            // method: initResultSetWrapper takes the statement wrapper, and initFromResultSet does
            // not.
            rsw.initResultSetWrapper(csw, rs, cw);
        } catch (Exception e) {
        }
        return rsw;
    }

    @Override
    public ResultSetWrapper createWrappedResultSetFromSet(
					ResultSet rs,
					BaseConnectionWrapper cw) throws SQLException {
        ResultSetWrapper rsw = null;
        try {
            rsw = (ResultSetWrapper) Class
                .forName(resultSetWrapperClassName).newInstance();
            rsw.initFromResultSet(rs,cw);
        } catch (Exception e) {
        }
        return rsw;
    }

    @Override
    public StatementWrapper createStatementWrapper(
					BaseConnectionWrapper cw,
					Statement s) {
        StatementWrapper sw = null;
        try {
            sw = (StatementWrapper) Class.forName(
                statementWrapperClassName).newInstance();
            sw.initStatementWrapper(cw,s);
        } catch (Exception e) {
        }
        return sw;
    }

    @Override
    public BaseExceptions createExceptions(String severity) throws SQLException {

		BaseExceptions exceptions = null;
        try {
        	exceptions = (BaseExceptions)Class.forName(exceptionsClassName).newInstance();
        }
        catch (Exception e)
        {

        }
        // Unlike createExceptionsFromMessages, init runs outside the try here, so a SQLException
        // from it reaches the caller.
        if (exceptions != null) {
			exceptions.init(severity);
        }
        return exceptions;
    }
    
    @Override
    public BaseExceptions createExceptionsFromMessages(BaseMessages messages,
        boolean nt4) {
    	BaseExceptions exceptions = null;
    	try {
			exceptions = (BaseExceptions) Class.forName(exceptionsClassName).newInstance();
			// This method declares no checked exception, so any failure from initFromMessages is
			// swallowed and null is returned.
			exceptions.initFromMessages(messages,nt4);
    	} catch (Exception e) {
    	}
    	return exceptions;
    }

}
