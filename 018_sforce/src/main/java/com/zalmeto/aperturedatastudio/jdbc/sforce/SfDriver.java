package com.zalmeto.aperturedatastudio.jdbc.sforce;

import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfSession;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver for URLs jdbc:zalmeto:sforce:SERVER, where SERVER is the base address of the login
 * server (https://host[:port]); user and password are the login credentials.
 */
public class SfDriver implements Driver
{
   public static final String PREFIX = "jdbc:zalmeto:sforce:";
   public static final int API_VERSION = 61;

   static
   {
      try
      {
         DriverManager.registerDriver( new SfDriver() );
      }
      catch( SQLException e )
      {
         throw new ExceptionInInitializerError( e );
      }
   }

   @Override
   public Connection connect( String url, Properties info ) throws SQLException
   {
      if( !acceptsURL( url ) )
      {
         return null;
      }
      SfSession session = new SfSession( url.substring( PREFIX.length() ), API_VERSION );
      try
      {
         session.login( info.getProperty( "user" ), info.getProperty( "password" ) );
      }
      catch( IOException e )
      {
         throw new SQLException( e.getMessage(), "08001", e );
      }
      return SfConnection.open( session );
   }

   @Override
   public boolean acceptsURL( String url )
   {
      return url != null && url.startsWith( PREFIX );
   }

   @Override
   public DriverPropertyInfo[] getPropertyInfo( String url, Properties info )
   {
      DriverPropertyInfo user = new DriverPropertyInfo( "user", info.getProperty( "user" ) );
      DriverPropertyInfo password = new DriverPropertyInfo( "password", info.getProperty( "password" ) );
      user.required = password.required = true;
      return new DriverPropertyInfo[] { user, password };
   }

   @Override
   public int getMajorVersion()
   {
      return 1;
   }

   @Override
   public int getMinorVersion()
   {
      return 0;
   }

   @Override
   public boolean jdbcCompliant()
   {
      return false;
   }

   @Override
   public Logger getParentLogger()
   {
      return Logger.getLogger( "com.zalmeto.aperturedatastudio.jdbc.sforce" );
   }
}
