package com.zalmeto.aperturedatastudio.jdbc.sforce;

import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfSession;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SoapRecord;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.XmlElement;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.XmlResponse;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.CreateMetadataMessage;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.DeleteMessage;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.DeleteMetadataMessage;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.DescribeGlobalMessage;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.DescribeMetadataMessage;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.DescribeSObjectsMessage;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.EmptyRecycleBinMessage;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.ListMetadataMessage;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.QueryMessage;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.ReadMetadataMessage;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.RetrieveMessage;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.SaveRequest;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.ServerTimestampMessage;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.UpdateMetadataMessage;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.structs.MetadataComponent;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.structs.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.structs.SObject;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.structs.SObjectData;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.structs.SObjectRecord;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * The part's example: SfExample SERVER USER PASSWORD [SOQL] logs in at the login server
 * (https://host[:port]) through the driver, runs the SOQL query (by default one on Account) and
 * prints its columns with their types and its rows; then it runs the message classes on a session
 * of its own: server time, describe, create (the second record lacks the required Name), update,
 * upsert, retrieve, a query paged by queryMore, delete, queryAll, emptyRecycleBin and the metadata
 * calls on a Profile.
 */
public final class SfExample
{
   public static void main( String[] args ) throws Exception
   {
      try( Connection connection = DriverManager.getConnection( SfDriver.PREFIX + args[0], args[1], args[2] ) )
      {
         ResultSet rs = connection.createStatement().executeQuery( args.length > 3 ? args[3]
            : "SELECT Id, Name, AnnualRevenue, NumberOfEmployees, CreatedDate FROM Account ORDER BY Name" );
         ResultSetMetaData metaData = rs.getMetaData();
         for( int i = 1; i <= metaData.getColumnCount(); i++ )
         {
            System.out.println( "column " + metaData.getColumnLabel( i ) + ": " + metaData.getColumnTypeName( i ) + " ("
               + JDBCType.valueOf( metaData.getColumnType( i ) ) + ")" );
         }
         while( rs.next() )
         {
            List<Object> row = new ArrayList<>();
            for( int i = 1; i <= metaData.getColumnCount(); i++ )
            {
               row.add( rs.getObject( i ) );
            }
            System.out.println( "row " + row );
         }
      }

      SfSession session = new SfSession( args[0], SfDriver.API_VERSION );
      session.login( args[1], args[2] );
      ConnectionContext context = session.context;
      System.out.println( "getServerTimestamp: " + new ServerTimestampMessage( context, session ).getServerTimestamp().getString( "timestamp" ) );
      List<String> names = new ArrayList<>();
      for( SoapRecord sObject : new DescribeGlobalMessage( context, session ).describeGlobal() )
      {
         names.add( sObject.getString( "name" ) );
      }
      System.out.println( "describeGlobal: " + names );
      names.clear();
      for( XmlElement field : new DescribeSObjectsMessage( context, session ).describeSObjects( List.of( "Account" ) ).get( 0 ).getList( "fields" ) )
      {
         names.add( field.getString( "name" ) + ' ' + field.getString( "type" ) );
      }
      System.out.println( "describeSObjects Account: " + names );

      SaveRequest save = new SaveRequest( context, session );
      SObject account = new SObject( "Account", null );
      account.getFields().add( new BasicNameValuePair( "Name", "Example Ltd" ) );
      account.getFields().add( new BasicNameValuePair( "AnnualRevenue", "250000" ) );
      SObject nameless = new SObject( "Account", null );
      nameless.getFields().add( new BasicNameValuePair( "Industry", "Retail" ) );
      List<XmlElement> created = save.create( List.of( account, nameless ) );
      System.out.println( "create: " + created );
      String id = created.get( 0 ).getString( "id" );
      SObject change = new SObject( "Account", id );
      change.getFields().add( new BasicNameValuePair( "Industry", "Retail" ) );
      change.getFieldsToNull().add( "AnnualRevenue" );
      System.out.println( "update: " + save.update( List.of( change ) ) );
      SObject employees = new SObject( "Account", id );
      employees.getFields().add( new BasicNameValuePair( "NumberOfEmployees", "12" ) );
      System.out.println( "upsert: " + save.upsert( "Id", List.of( employees ) ) );
      SObjectRecord retrieved = (SObjectRecord) new RetrieveMessage( context, session )
         .retrieve( "Name, Industry, AnnualRevenue, NumberOfEmployees", "Account", List.of( id ) ).getRecords().get( 0 );
      System.out.println( "retrieve: " + retrieved.getId() + ' ' + retrieved.getFields() );

      QueryMessage query = new QueryMessage( context, session );
      QueryResult page = query.query( "SELECT Name FROM Account ORDER BY Name", 2 );
      System.out.println( "query: " + page.getSize() + " records, " + values( page ) );
      while( !page.isDone() )
      {
         page = query.queryMore( page.getQueryLocator(), 2 );
         System.out.println( "queryMore: " + values( page ) );
      }
      System.out.println( "delete: " + new DeleteMessage( context, session ).delete( new String[] { id } ) );
      System.out.println( "queryAll: " + values( query.queryAll( "SELECT Name, IsDeleted FROM Account WHERE IsDeleted = true", 0 ) ) );
      System.out.println( "emptyRecycleBin: " + new EmptyRecycleBinMessage( context, session ).emptyRecycleBin( new String[] { id } ) );

      MetadataComponent profile = new MetadataComponent()
      {
         @Override
         public String name()
         {
            return "Profile";
         }

         @Override
         public void writeTo( CreateMetadataMessage message )
         {
            message.writeElement( "fullName", "Example" );
            message.startElement( "fieldPermissions" );
            message.writeElement( "editable", "false" );
            message.writeElement( "field", "Account.Industry" );
            message.writeElement( "readable", "true" );
            message.pop();
         }
      };
      System.out.println( "createMetadata: " + new CreateMetadataMessage( context, session ).createMetadata( List.of( profile ) ) );
      XmlResponse permission = new XmlResponse();
      permission.setValue( "editable", "true" );
      permission.setValue( "field", "Account.Industry" );
      permission.setValue( "readable", "true" );
      XmlResponse changed = new XmlResponse();
      changed.setValue( "fullName", "Example" );
      changed.getListAlways( "fieldPermissions" ).add( permission );
      System.out.println( "updateMetadata: " + new UpdateMetadataMessage( context, session ).updateMetadata( List.of( changed ) ) );
      System.out.println( "readMetadata: " + new ReadMetadataMessage( context, session ).readMetadata( "Profile", List.of( "Example" ) ) );
      names.clear();
      for( SoapRecord component : new ListMetadataMessage( context, session ).listMetadata( "Profile" ) )
      {
         names.add( component.getString( "fullName" ) );
      }
      System.out.println( "listMetadata Profile: " + names );
      System.out.println( "describeMetadata: " + new DescribeMetadataMessage( context, session ).describeMetadata() );
      System.out.println( "deleteMetadata: " + new DeleteMetadataMessage( context, session ).deleteMetadata( "Profile", List.of( "Example" ) ) );
   }

   private static List<List<Object>> values( QueryResult result )
   {
      List<List<Object>> values = new ArrayList<>();
      for( SObjectData record : result.getRecords() )
      {
         values.add( record.getFields() );
      }
      return values;
   }
}
