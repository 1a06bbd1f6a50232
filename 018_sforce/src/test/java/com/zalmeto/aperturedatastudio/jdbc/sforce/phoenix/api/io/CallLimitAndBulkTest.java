package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfSession;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.DriverException;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.ErrorBuilder;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata.MetaSchema;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata.TargetTable;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.sql.DriverSqlException;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.sql.Session;

import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import stubs.p018.SalesforceStandIn;

class CallLimitAndBulkTest
{
   @Test
   void callGovernorStopsCallsOverTheLimit() throws Exception
   {
      try( SalesforceStandIn host = new SalesforceStandIn( 0, null, "u", "p" ) )
      {
         SfSession session = new SfSession( "http://127.0.0.1:" + host.port(), 61 );
         session.adapterContext.setCallLimit( 4 );
         // the login is not counted, its describeGlobal and describeSObjects are
         session.login( "u", "p" );
         session.query( "SELECT Id FROM Account", 0 );
         assertEquals( 3, session.adapterContext.getCallCount() );
         assertEquals( 0, session.adapterContext.checkServiceStmtCallLimit( 1 ) );
         assertThrows( DriverSqlException.class, () -> session.adapterContext.checkServiceStmtCallLimit( 2 ) );

         session.query( "SELECT Id FROM Account", 0 );
         DriverSqlException e = assertThrows( DriverSqlException.class, () -> session.query( "SELECT Id FROM Account", 0 ) );
         assertEquals( "HY000", e.getSQLState() );
         assertEquals( -9088, e.getErrorCode() );
      }
   }

   @Test
   void warningsWaitForTheOwnerSession()
   {
      AdapterContext context = new AdapterContext( "test" );
      for( int i = 0; i <= 10; i++ )
      {
         context.addWarning( ErrorBuilder.build( 9509, new Object[] { i } ) );
      }
      DriverSqlException[] kept = context.drainWarnings();
      assertEquals( 10, kept.length );
      assertEquals( "Query timed out; retry 1.", kept[0].getMessage() );
      assertSame( DriverSqlException.EMPTY_ARRAY, new AdapterContext( "empty" ).drainWarnings() );

      DriverException repeated = ErrorBuilder.build( 9509, new Object[] { 0 } );
      context.recordWarning( repeated );
      context.recordWarning( repeated );
      Session owner = new Session();
      context.setOwnerSession( owner );
      assertEquals( "Query timed out; retry 0.", owner.getWarnings().getMessage() );
      assertEquals( "01000", owner.getWarnings().getSQLState() );
      assertNull( owner.getWarnings().getNextWarning() );
      context.addWarning( ErrorBuilder.build( 9509, new Object[] { 11 } ) );
      assertEquals( "Query timed out; retry 11.", owner.getWarnings().getNextWarning().getMessage() );
      assertEquals( 0, context.drainWarnings().length );
   }

   @Test
   void errorFactorySplitsStateAndMessage()
   {
      ErrorFactory factory = new ErrorFactory( Logger.getLogger( "test" ) ) {};

      DriverException limit = factory.newError( 9088 );
      assertEquals( "HY000", ((DriverSqlException) limit).getSQLState() );
      assertEquals( -9088, limit.getErrorCode() );
      assertEquals( "The limit of web service calls was exceeded.", limit.getMessage() );
      DriverException timeout = factory.newError( null, 9510, 1234, new Object[] { "J1" } );
      assertEquals( -1234, timeout.getErrorCode() );
      assertEquals( "Bulk job J1 timed out.", timeout.getMessage() );
      DriverException old = assertThrows( DriverSqlException.class, () -> factory.newException( null, "42000", "bad", 7 ) );
      assertEquals( "42000", old.getSQLState() );
      assertEquals( "bad", old.getMessage() );
   }

   @Test
   void bulkSettingsAndBatchesFollowTheKeyColumns()
   {
      ColumnMetadata name = new ColumnMetadata( 0, -1 );
      ColumnMetadata id = new ColumnMetadata( 1, 0 );
      ColumnMetadata code = new ColumnMetadata( 2, 1 );
      TableMetadata table = new TableMetadata( new MetaSchema( SfSession.SCHEMA ), new ColumnMetadata[] { name, code, id } );
      ColumnMetadata[] fields = { name, id, code };

      BulkJob.JobSettings settings = new BulkJob.JobSettings( table, fields, new TargetTable(), id, RowBatch.TYPE_THREE, 100, true, 30 );
      assertEquals( 1, settings.keyIndex );

      RowBatch batch = new RowBatch( RowBatch.TYPE_THREE, table, new ColumnMetadata[] { code, name }, new TargetTable(), id, 250 );
      assertArrayEquals( new int[] { 1, 2 }, batch.fieldIndexes );
      batch.addKeyedRow( new Object[] { "001", "C1" }, new Object[] { "Acme", "001", "C1" } );
      assertArrayEquals( new Object[] { "001", "C1" }, batch.keys[0] );
      assertArrayEquals( new Object[] { "C1", "Acme" }, batch.rows[0] );

      RowBatch[] parts = batch.split( 100 );
      assertEquals( 3, parts.length );
      assertEquals( 50, parts[2].rows.length );
      assertSame( batch.rows[0], parts[0].rows[0] );
      assertNull( parts[0].keys[0] );

      AdapterContext context = new AdapterContext( "bulk" );
      AdapterConnection connection = new AdapterConnection( context, DataSourceType.SALESFORCE );
      context.register( connection, SfSession.SCHEMA );
      assertSame( connection, context.findByMetadata( table ) );
      assertSame( connection, context.findByName( "Salesforce" ) );
   }
}
