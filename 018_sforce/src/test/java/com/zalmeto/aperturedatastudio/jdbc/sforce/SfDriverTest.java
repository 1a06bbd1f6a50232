package com.zalmeto.aperturedatastudio.jdbc.sforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.XmlResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.p018.SalesforceStandIn;

/**
 * The part's starts against the stand-in and its bundled org: the driver, and the example.
 */
class SfDriverTest
{
   @Test
   void queryColumnsAreTypedByTheCatalog() throws Exception
   {
      try( SalesforceStandIn host = new SalesforceStandIn( 0, null, "u@example.com", "p<w" ) )
      {
         String url = SfDriver.PREFIX + "http://127.0.0.1:" + host.port();
         try( Connection connection = DriverManager.getConnection( url, "u@example.com", "p<w" ) )
         {
            ResultSet rs = connection.createStatement()
               .executeQuery( "SELECT Id, Name, AnnualRevenue, NumberOfEmployees, CreatedDate FROM Account WHERE Industry != null ORDER BY Name" );
            ResultSetMetaData metaData = rs.getMetaData();
            assertEquals( "id", metaData.getColumnTypeName( 1 ) );
            assertEquals( Types.DOUBLE, metaData.getColumnType( 3 ) );
            assertEquals( "currency", metaData.getColumnTypeName( 3 ) );
            assertEquals( Types.INTEGER, metaData.getColumnType( 4 ) );
            assertEquals( Types.TIMESTAMP, metaData.getColumnType( 5 ) );
            assertEquals( "datetime", metaData.getColumnTypeName( 5 ) );
            assertTrue( rs.next() );
            assertEquals( "Acme", rs.getString( "Name" ) );
            assertEquals( 1500000.0, rs.getObject( 3 ) );
            assertEquals( 120, rs.getObject( 4 ) );
            assertEquals( Timestamp.from( Instant.parse( "2024-05-01T10:15:30Z" ) ), rs.getObject( "CreatedDate" ) );
            assertTrue( rs.next() );
            assertTrue( rs.next() );
            assertNull( rs.getObject( "AnnualRevenue" ) );
            assertFalse( rs.next() );
         }
         SQLException e = assertThrows( SQLException.class, () -> DriverManager.getConnection( url, "u@example.com", "bad" ) );
         assertEquals( "08001", e.getSQLState() );
         assertTrue( e.getMessage().contains( "sf:INVALID_LOGIN" ), e.getMessage() );
      }
   }

   @Test
   void aFieldNamedFromSomethingIsNotTheFromKeyword()
   {
      assertEquals( List.of( "Id", "FromAddress", "Account" ), SfConnection.selectList( "SELECT Id, FromAddress FROM Account" ) );
   }

   @Test
   void aPrettyPrintedResponseKeepsItsNestedElements() throws Exception
   {
      byte[] xml = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"urn:partner.soap.sforce.com\">\n"
         + "  <soapenv:Body>\n    <createResponse>\n      <result>\n        <id>001000000001000001</id>\n"
         + "        <success>true</success>\n      </result>\n    </createResponse>\n  </soapenv:Body>\n</soapenv:Envelope>\n")
         .getBytes( StandardCharsets.UTF_8 );
      assertEquals( "[<id>001000000001000001</id><success>true</success>]",
         String.valueOf( XmlResponse.parse( () -> new ByteArrayInputStream( xml ), "createResponse" ).getList( "result" ) ) );
   }

   @Test
   void exampleRunsTheMessageClasses() throws Exception
   {
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      PrintStream out = System.out;
      try( SalesforceStandIn host = new SalesforceStandIn( 0, null, "admin", "admin" ) )
      {
         System.setOut( new PrintStream( printed, true, StandardCharsets.UTF_8 ) );
         SfExample.main( new String[] { "http://127.0.0.1:" + host.port(), "admin", "admin" } );
      }
      finally
      {
         System.setOut( out );
      }
      String lines = printed.toString( StandardCharsets.UTF_8 );
      for( String line : new String[] { "describeGlobal: [Account, Contact]",
         "<statusCode>REQUIRED_FIELD_MISSING</statusCode></errors><id>null</id><success>false</success>]",
         "upsert: [<created>false</created><id>001", " [Example Ltd, Retail, null, 12]\n",
         "query: 4 records, [[Acme], [Example Ltd]]\nqueryMore: [[Globex], [Initech]]\n", "queryAll: [[Example Ltd, true]]\n",
         "readMetadata: <records><fullName>Example</fullName><fieldPermissions><editable>true</editable>",
         "listMetadata Profile: [Example]\n", "deleteMetadata: [<fullName>Example</fullName><success>true</success>]" } )
      {
         assertTrue( lines.contains( line ), line + " not in:\n" + lines );
      }
      assertTrue( lines.matches( "(?s).*emptyRecycleBin: \\[<id>001\\w+</id><success>true</success>].*" ), lines );
   }
}
