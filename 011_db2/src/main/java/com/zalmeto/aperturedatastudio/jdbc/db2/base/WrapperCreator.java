package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbcx.db2.base.BaseConnectionWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.DatabaseMetaDataWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.DatabaseMetaDataWrapperImpl;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.ResultSetWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.ResultSetWrapperImpl;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.StatementWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.StatementWrapperImpl;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class is a factory which will return instances of the wrapper classes for
 * DatabaseMetaData, ResultSet and Statement objects.
 * This class will be used unless property DDTEK.includeFinalizers is set to false.
 */
public class WrapperCreator extends DirectClassCreator
{
	private static String footprint = "$Revision$";

	/**
	 * This creator returns a metadata wrapper.
	 *
	 * @param delegate the JDBC object to wrap.
	 * @param baseConnection the parent connection calling this method.
	 */
	@Override
    public DatabaseMetaDataWrapper createDatabaseMetaDataWrapper( DatabaseMetaData delegate, BaseConnectionWrapper baseConnection )
	{
		// Built directly rather than by reflection, so this never returns null; constructor
		// failures reach the caller.
		return new DatabaseMetaDataWrapperImpl( delegate, baseConnection );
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
		// The result set keeps the statementWrapper that produced it.
		return new ResultSetWrapperImpl( statementWrapper, delegate, baseConnection );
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
    public ResultSetWrapper createWrappedResultSetFromSet( ResultSet delegate,
																					 				BaseConnectionWrapper baseConnection ) throws SQLException
	{
		// For result sets with no StatementWrapper, such as those made from an existing set.
		return new ResultSetWrapperImpl( delegate, baseConnection );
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
		// Unlike FinalizingWrapperCreator, the class here is fixed when compiling.
		return new StatementWrapperImpl( baseConnection, delegate );
	} // end createStatementWrapper


} // end class WrapperCreator
