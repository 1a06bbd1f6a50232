/*
 * Reaches the spy logging classes through reflection. A static initializer looks up
 * SpyLoggerForDataSource and its init, println, sqlException and setOptions methods once and
 * caches them. A data source first gets a logger object from GetSpyLoggerForDataSource and then
 * passes it to the other helpers. Those helpers treat a null logger as logging turned off and
 * return their input unchanged. Exceptions from the reflective calls are swallowed rather than
 * passed to the caller.
 */
package com.zalmeto.aperturedatastudio.jdbcx.postgresql.base;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbcspy.postgresql.SpyConnection;
import com.zalmeto.aperturedatastudio.jdbcspy.postgresql.SpyLogger;
import com.zalmeto.aperturedatastudio.jdbcspy.postgresql.SpyLoggerForDataSource;
import com.zalmeto.aperturedatastudio.jdbcspy.postgresql.SpyPooledConnection;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.PooledConnection;

class BaseLog
{
    private static final String footprint = "$Revision$";
    
     //  Names of anything used for reflection.

    static String dataSourceClassName = "javax.sql.DataSource";

    /**
     * The class is looked up by name during class initialization. If it cannot be found, the
     * exception message is printed and every cached class and method field stays null.
     */
    static String spyLoggerForDataSourceClassName = "com.zalmeto.aperturedatastudio.jdbcspy.postgresql.SpyLoggerForDataSource";

    static String stringClassName = "java.lang.String";

    static String throwableClassName = "java.lang.Throwable";

    static String propertiesClassName = "java.util.Properties";

    // SpyLoggerForDataSource methods

    static String initMethodname = "init";
    
    static String spyLoggerForDataSourcePrintlnMethodname = "println";
    
    static String spyLoggerForDataSourceSqlExceptionMethodname = "sqlException";
    
    static String spyLoggerForDataSourceSetOptionsMethodname = "setOptions";

	// Classes and methods are looked up once and cached.
	
	static Class spyLoggerForDataSourceClass = null;

	static Method spyLoggerForDataSourceInitMethod = null;
	
	static Method spyLoggerForDataSourcePrintlnMethod = null;
	
	static Method spyLoggerForDataSourceSQLExceptionMethod = null;

	static Method spyLoggerForDataSourceSetOptionsMethod = null;
	
	static
	{
      try
      {
    	  spyLoggerForDataSourceClass = Class.forName(spyLoggerForDataSourceClassName);

    	  Class dataSourceClass = Class.forName(dataSourceClassName);
    	  Class[] dataSourceArgs = { dataSourceClass };
    	  // init takes the data source as a javax.sql.DataSource, so the parameter type must match
    	  // exactly for getMethod to find it.
    	  spyLoggerForDataSourceInitMethod = spyLoggerForDataSourceClass.getMethod(initMethodname, dataSourceArgs);

    	  Class stringClass = Class.forName(stringClassName);
    	  Class[] stringArgs = { stringClass };
    	  spyLoggerForDataSourcePrintlnMethod = spyLoggerForDataSourceClass.getMethod(spyLoggerForDataSourcePrintlnMethodname, stringArgs);

    	  Class throwableClass = Class.forName(throwableClassName);
    	  Class[] throwableArgs = { throwableClass };
    	  spyLoggerForDataSourceSQLExceptionMethod = spyLoggerForDataSourceClass.getMethod(spyLoggerForDataSourceSqlExceptionMethodname, throwableArgs);
	
    	  Class propertiesClass = Class.forName(propertiesClassName);
    	  Class[] propertiesArgs = { propertiesClass };
    	  spyLoggerForDataSourceSetOptionsMethod = spyLoggerForDataSourceClass.getMethod(spyLoggerForDataSourceSetOptionsMethodname, propertiesArgs);
    	  
      }
      catch(Exception spyLoggerForDataSourceException){ System.out.println(spyLoggerForDataSourceException.getMessage());}
	}
	
	static Object GetSpyLoggerForDataSource(BaseDataSource baseDataSource, String jdbcSpyLog)
	{
		Object spyLogger = null;

	    try
	    {
	      // If the cached class or methods are null or instantiation fails, the exception is
	      // swallowed. The caller then receives whatever spyLogger holds, which is null if
	      // creation itself failed.
	      spyLogger = spyLoggerForDataSourceClass.newInstance();
	      spyLoggerForDataSourceInitMethod.invoke(spyLogger, baseDataSource);
	      // Options are applied only for a non-empty spec, which BaseConnection.toProperties
	      // parses into Properties.
	      if( ((jdbcSpyLog != null) && (jdbcSpyLog.length() != 0)) )
	      {
	    	  spyLoggerForDataSourceSetOptionsMethod.invoke(spyLogger, BaseConnection.toProperties(jdbcSpyLog));
	      }
	    }
	    catch(Exception spyLoggerForDataSourceException){}
		return spyLogger;
	}
	
	static void Println(Object logger, String value)
	{
		if(logger != null)
		{
		    try
		    {
		      // Invocation errors are dropped, so a log line that cannot be written is simply
		      // lost.
		      spyLoggerForDataSourcePrintlnMethod.invoke(logger, value);
		    }
		    catch(Exception spyLoggerForDataSourcePrintlnException){}
		}
	}
	
	/**
	 * Without a logger the original exception is returned unchanged. Otherwise the caller gets
	 * whatever the logger's sqlException returns, or the original exception if that call fails.
	 */
	static SQLException GetSqlException(Object logger, SQLException sqlException)
	{
		if(logger == null)
			return sqlException;
		
		SQLException returnSqlException = sqlException;

	    try
	    {
	    	// The cast requires the logger's sqlException to return an SQLException. Any other
	    	// type raises ClassCastException, which is caught below and leaves the original
	    	// exception in place.
	    	returnSqlException = (SQLException) spyLoggerForDataSourceSQLExceptionMethod.invoke(logger, sqlException);
	    }
	    catch(Exception spyLoggerForDataSourceException){}
	    
		return returnSqlException;
	}

	static Connection GetSpyConnection(Connection connection, Object logger)
	{
	    if (logger == null)
	      return connection;

		SpyConnection spyConnection = null;

	    try
	    {
	      // Unlike GetSpyLoggerForDataSource, this casts the logger object directly, so it refers
	      // to the spy classes without going through reflection.
	      SpyLogger spyLogger = (SpyLogger) logger;
		  spyConnection = new SpyConnection(connection, spyLogger);
	    }
	    catch(Exception e){}
	    
	    return (Connection) spyConnection;
	}

	static PooledConnection GetSpyPooledConnection(PooledConnection pooledConnection, Object logger)
	{
	    if (logger == null)
	      return pooledConnection;

	    SpyPooledConnection spyPooledConnection = null;

	    try
	    {
	      // The pooled variant needs the data-source logger type itself, because
	      // SpyPooledConnection's constructor takes a SpyLoggerForDataSource.
	      SpyLoggerForDataSource spyLogger = (SpyLoggerForDataSource) logger;
		  spyPooledConnection = new SpyPooledConnection(pooledConnection, spyLogger);
	    }
	    catch(Exception e){}
	    
	    return (PooledConnection) spyPooledConnection;
	}
}
