package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbcx.db2.base.BaseConnectionWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.DatabaseMetaDataWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.ResultSetWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.StatementWrapper;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class is a factory which loads the finalizing wrapper classes by name and
 * returns a DatabaseMetaDataWrapper, a ResultSetWrapper or a StatementWrapper.
 * A wrapper that cannot be created is returned as null.
 */
public class FinalizingWrapperCreator extends ReflectiveClassCreator
{
	private static String footprint = "$Revision$";

    /**
     * These classes are loaded by name on every call. They only need to be present at run time,
     * and each needs an accessible no-argument constructor.
     */
    static String statementWrapperClass = "com.zalmeto.aperturedatastudio.jdbcx.db2.base.BaseStatementWrapper40WithFinalize";
    static String resultSetWrapperClass = "com.zalmeto.aperturedatastudio.jdbcx.db2.base.BaseResultSetWrapper40WithFinalize";
    static String metaDataWrapperClass = "com.zalmeto.aperturedatastudio.jdbcx.db2.base.BaseDatabaseMetaDataWrapper40WithFinalize";

	/**
	 * This creator returns a metadata wrapper.
	 *
	 * @param delegate the JDBC object to wrap.
	 * @param baseConnection the parent connection calling this method.
	 */
	@Override
    public DatabaseMetaDataWrapper createDatabaseMetaDataWrapper( DatabaseMetaData delegate, BaseConnectionWrapper baseConnection )
	{
		// Stays null when the class cannot be loaded, instantiated or cast. Callers must allow a
		// null wrapper.
		DatabaseMetaDataWrapper dmdw = null;
		try 
		{
			dmdw = (DatabaseMetaDataWrapper) (Class.forName(metaDataWrapperClass)).newInstance();
			dmdw.init( delegate, baseConnection );
		} catch (Exception ex) {}
		return dmdw;
	} // end createDatabaseMetaDataWrapper

	/**
	 * This creator will return a wrapped ResultSet.
	 *
	 * @param statementWrapper should be a wrapped object containing the resultset
	 * @param delegate the JDBC resultset object to be wrapped.
	 * @param baseConnection the parent connection calling this method.
	 *
	 * @return the new wrapped object containing the delegate.
	 */
	@Override
    public ResultSetWrapper createWrappedResultSet( StatementWrapper statementWrapper,
																					 ResultSet delegate,
																					 BaseConnectionWrapper baseConnection ) throws SQLException
	{
		// Same rule as the metadata wrapper: null if the class cannot be loaded or created.
		ResultSetWrapper rsw = null;
		try 
		{
			rsw = (ResultSetWrapper )
						    (Class.forName(resultSetWrapperClass)).newInstance();
			// The three-argument init links the result set to the statement that produced it.
			rsw.init( statementWrapper, delegate, baseConnection );
		} catch (Exception ex) {}
		return rsw;
	} // end createWrappedResultSet

	/**
	 * This creator will return a wrapped ResultSet.
	 *
	 * @param delegate the JDBC resultset object to be wrapped.
	 * @param baseConnection the parent connection calling this method.
	 *
	 * @return the new wrapped object containing the delegate.
	 */
	@Override
    public ResultSetWrapper createWrappedResultSetFromSet(	ResultSet delegate,
																					 				BaseConnectionWrapper baseConnection ) throws SQLException
	{
		ResultSetWrapper rsw = null;
		try 
		{
			rsw = (ResultSetWrapper )
						    (Class.forName(resultSetWrapperClass)).newInstance();
			// With no statement, the two-argument init is used.
			rsw.init( delegate, baseConnection );
		} catch (Exception ex) {}
		return rsw;
	} // end createWrappedResultSetFromSet

	/**
	 * This creator will return a wrapped Statement.
	 *
	 * @param baseConnection the parent connection calling this method.
	 * @param delegate the JDBC statement object to be wrapped.
	 *
	 * @return the new wrapped object containing the delegate.
	 */
	@Override
    public StatementWrapper createStatementWrapper( BaseConnectionWrapper baseConnection,
																		 Statement delegate )
	{
		// Null if the statement wrapper class cannot be loaded or created.
		StatementWrapper rsw = null;
		try 
		{
			rsw = (StatementWrapper )
						    (Class.forName(statementWrapperClass)).newInstance();
			rsw.init( baseConnection, delegate );
		} catch (Exception ex) {}
		return rsw;
	} // end createStatementWrapper


} // end class FinalizingWrapperCreator
