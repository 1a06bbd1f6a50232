package com.zalmeto.aperturedatastudio.jdbc.sforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class SfDriverTest
{
   @Test
   void connectLogsInAndQueries() throws Exception
   {
      try( FakeSoapServer server = new FakeSoapServer() )
      {
         server.answer( "Query", "<queryResponse><result><done>true</done><queryLocator xsi:nil=\"true\"/>"
            + "<records xsi:type=\"sf:sObject\"><sf:type>Account</sf:type><sf:Id>001A</sf:Id><sf:Id>001A</sf:Id><sf:Name>Acme &amp; Co</sf:Name></records>"
            + "<records xsi:type=\"sf:sObject\"><sf:type>Account</sf:type><sf:Id>001B</sf:Id><sf:Id>001B</sf:Id><sf:Name xsi:nil=\"true\"/></records>"
            + "<size>2</size></result></queryResponse>" );

         try( Connection connection = DriverManager.getConnection( SfDriver.PREFIX + server.base(), "u@example.com", "p<w" ) )
         {
            ResultSet rs = connection.createStatement().executeQuery( "SELECT Id, Name FROM Account" );
            assertEquals( "Name", rs.getMetaData().getColumnName( 2 ) );
            assertTrue( rs.next() );
            assertEquals( "001A", rs.getString( "Id" ) );
            assertEquals( "Acme & Co", rs.getString( 2 ) );
            assertTrue( rs.next() );
            assertNull( rs.getString( "Name" ) );
            assertFalse( rs.next() );
         }
         assertTrue( server.request( "<login " ).contains( "<username>u@example.com</username><password>p&lt;w</password>" ) );
         String query = server.request( "<query " );
         assertTrue( query.contains( "<sessionId>" + FakeSoapServer.SESSION_ID + "</sessionId>" ) );
         assertTrue( query.contains( "<queryString>SELECT Id, Name FROM Account</queryString>" ) );
      }
   }

   @Test
   void loginFaultFailsTheConnection() throws Exception
   {
      try( FakeSoapServer server = new FakeSoapServer() )
      {
         server.fault( "Login", "sf:INVALID_LOGIN", "Invalid username or password" );
         SQLException e = assertThrows( SQLException.class,
            () -> DriverManager.getConnection( SfDriver.PREFIX + server.base(), "u", "bad" ) );
         assertEquals( "08001", e.getSQLState() );
         assertTrue( e.getMessage().contains( "sf:INVALID_LOGIN: Invalid username or password" ), e.getMessage() );
      }
   }
}
