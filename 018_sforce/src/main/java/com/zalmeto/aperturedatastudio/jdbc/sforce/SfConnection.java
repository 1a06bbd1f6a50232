package com.zalmeto.aperturedatastudio.jdbc.sforce;

import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfAccessorString;
import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfMetaField;
import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfMetaObject;
import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfSession;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.structs.SObjectData;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * The JDBC connection over a logged-in session: statements run SOQL queries, whose records come
 * back as a result set with one column per item of the select list, typed as the session's catalog
 * types the field (an item that is no field of the object is text). Other JDBC features are not
 * supported.
 */
final class SfConnection implements InvocationHandler
{
   private final SfSession session;
   private final Session sqlSession = new Session();
   private boolean closed;

   private SfConnection( SfSession session )
   {
      this.session = session;
      session.adapterContext.setOwnerSession( sqlSession );
   }

   static Connection open( SfSession session )
   {
      return (Connection) Proxy.newProxyInstance( SfConnection.class.getClassLoader(),
         new Class<?>[] { Connection.class }, new SfConnection( session ) );
   }

   @Override
   public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
   {
      switch( method.getName() )
      {
         case "close":
            closed = true;
            return null;
         case "isClosed":
            return closed;
         case "isValid":
            return !closed;
         case "getWarnings":
            return sqlSession.getWarnings();
         case "clearWarnings":
            sqlSession.clearWarnings();
            return null;
         case "createStatement":
            if( args == null )
            {
               checkOpen();
               return Proxy.newProxyInstance( SfConnection.class.getClassLoader(), new Class<?>[] { Statement.class },
                  ( statement, m, a ) -> statementCall( (Connection) proxy, m, a ) );
            }
            break;
         default:
            if( method.getDeclaringClass() == Object.class )
            {
               return invokeOnThis( method, args );
            }
      }
      throw new SQLFeatureNotSupportedException( "Connection." + method.getName() );
   }

   private Object statementCall( Connection connection, Method method, Object[] args ) throws Throwable
   {
      switch( method.getName() )
      {
         case "executeQuery":
            checkOpen();
            return query( (String) args[0] );
         case "getConnection":
            return connection;
         case "close":
            return null;
         default:
            if( method.getDeclaringClass() == Object.class )
            {
               return invokeOnThis( method, args );
            }
      }
      throw new SQLFeatureNotSupportedException( "Statement." + method.getName() );
   }

   private Object invokeOnThis( Method method, Object[] args ) throws Throwable
   {
      try
      {
         return method.invoke( this, args );
      }
      catch( InvocationTargetException e )
      {
         throw e.getCause();
      }
   }

   private void checkOpen() throws SQLException
   {
      if( closed )
      {
         throw new SQLException( "Connection is closed", "08003" );
      }
   }

   /**
    * Runs the SOQL query; the values of each record fill the columns in select list order.
    */
   private ResultSet query( String soql ) throws SQLException
   {
      List<SObjectData> records;
      try
      {
         records = session.query( soql, 0 );
      }
      catch( IOException e )
      {
         throw new SQLException( e.getMessage(), "HY000", e );
      }
      List<String> columns = selectList( soql );
      SfMetaObject object = (SfMetaObject) session.context.getMetaMap().getEntry( SfSession.SCHEMA ).getSchema()
         .getMetaObject( columns.remove( columns.size() - 1 ) );
      RowSetMetaDataImpl metaData = new RowSetMetaDataImpl();
      metaData.setColumnCount( columns.size() );
      for( int i = 1; i <= columns.size(); i++ )
      {
         SfMetaField field = object == null ? null : object.getField( columns.get( i - 1 ) );
         metaData.setColumnName( i, columns.get( i - 1 ) );
         metaData.setColumnLabel( i, columns.get( i - 1 ) );
         metaData.setColumnType( i, field == null ? SfAccessorString.INSTANCE.sqlType : field.accessor.sqlType );
         metaData.setColumnTypeName( i, field == null ? "string" : field.typeName );
         metaData.setNullable( i, ResultSetMetaData.columnNullable );
      }
      CachedRowSet result = RowSetProvider.newFactory().createCachedRowSet();
      result.setMetaData( metaData );
      for( SObjectData record : records )
      {
         result.moveToInsertRow();
         List<Object> values = record.getFields();
         for( int i = 0; i < columns.size(); i++ )
         {
            result.updateObject( i + 1, i < values.size() ? values.get( i ) : null );
         }
         result.insertRow();
      }
      result.moveToCurrentRow();
      result.beforeFirst();
      return result;
   }

   /**
    * The items between SELECT and the top level FROM, split at top level commas, then the object
    * named after that FROM.
    */
   static List<String> selectList( String soql )
   {
      List<String> items = new ArrayList<>();
      String lower = soql.toLowerCase();
      int depth = 0;
      int start = lower.indexOf( "select" ) + "select".length();
      for( int i = start; i < soql.length(); i++ )
      {
         char c = soql.charAt( i );
         if( c == '(' )
         {
            depth++;
         }
         else if( c == ')' )
         {
            depth--;
         }
         else if( depth == 0 && (c == ',' || lower.startsWith( "from", i ) && Character.isWhitespace( soql.charAt( i - 1 ) )
            && i + "from".length() < soql.length() && Character.isWhitespace( soql.charAt( i + "from".length() ) )) )
         {
            items.add( soql.substring( start, i ).trim() );
            if( c != ',' )
            {
               items.add( soql.substring( i + "from".length() ).trim().split( "[\\s,]+" )[0] );
               break;
            }
            start = i + 1;
         }
      }
      return items;
   }
}
