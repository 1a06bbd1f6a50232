package com.zalmeto.aperturedatastudio.jdbc.sforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfAccessorTimestamp;
import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfMetaField;
import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfMetaObject;
import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfSession;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SoapParameter;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SoapRecord;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.XmlElement;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.XmlResponse;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.CreateMetadataMessage;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.DeleteMessage;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.DescribeGlobalMessage;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.DescribeSObjectsMessage;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.ListMetadataMessage;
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

import java.io.IOException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each call of the SOAP layer against the loopback stand-in, through a logged-in session.
 */
class SoapMessagesTest
{
   private FakeSoapServer server;
   private SfSession session;

   @BeforeEach
   void login() throws IOException
   {
      server = new FakeSoapServer();
      session = new SfSession( server.base(), SfDriver.API_VERSION );
      session.login( "u", "p" );
   }

   @AfterEach
   void stop()
   {
      server.close();
   }

   @Test
   void queryReadsValuesNestedRecordsAndFollowsTheLocator() throws IOException
   {
      server.answer( "Query", "<queryResponse><result><done>false</done><queryLocator>L1</queryLocator>"
         + "<records xsi:type=\"sf:sObject\"><sf:type>Contact</sf:type><sf:Id>003A</sf:Id><sf:Id>003A</sf:Id>"
         + "<sf:CreatedDate xsi:type=\"xsd:dateTime\">2024-05-01T10:15:30.000Z</sf:CreatedDate>"
         + "<sf:Account xsi:type=\"sf:sObject\"><sf:type>Account</sf:type><sf:Id xsi:nil=\"true\"/><sf:Name>Acme</sf:Name></sf:Account>"
         + "<sf:Cases xsi:type=\"QueryResult\"><done>true</done><queryLocator xsi:nil=\"true\"/>"
         + "<records xsi:type=\"sf:sObject\"><sf:type>Case</sf:type><sf:Id xsi:nil=\"true\"/><sf:Subject>S</sf:Subject></records>"
         + "<size>1</size></sf:Cases></records><size>2</size></result></queryResponse>" );
      server.answer( "QueryMore", "<queryMoreResponse><result><done>true</done><queryLocator xsi:nil=\"true\"/>"
         + "<records xsi:type=\"sf:sObject\"><sf:type>Contact</sf:type><sf:Id>003B</sf:Id><sf:Id>003B</sf:Id>"
         + "<sf:CreatedDate xsi:nil=\"true\"/><sf:Account xsi:nil=\"true\"/><sf:Cases xsi:nil=\"true\"/></records>"
         + "<size>2</size></result></queryMoreResponse>" );

      List<SObjectData> records = session.query( "SELECT Id, CreatedDate, Account.Name, (SELECT Subject FROM Cases) FROM Contact", 0 );

      assertEquals( 2, records.size() );
      SObjectRecord first = (SObjectRecord) records.get( 0 );
      assertEquals( "003A", first.getId() );
      List<Object> values = first.getValues();
      assertEquals( "003A", values.get( 0 ) );
      assertEquals( Timestamp.from( Instant.parse( "2024-05-01T10:15:30Z" ) ).toString(), values.get( 1 ) );
      SObjectRecord account = (SObjectRecord) values.get( 2 );
      assertEquals( "Account", account.getType() );
      assertNull( account.getId() );
      assertEquals( List.of( "Acme" ), account.getValues() );
      QueryResult cases = (QueryResult) values.get( 3 );
      assertEquals( 1, cases.getSize() );
      assertEquals( List.of( "S" ), cases.getRecords().get( 0 ).getFields() );
      assertEquals( 4, records.get( 1 ).getFields().size() );
      assertNull( records.get( 1 ).getFields().get( 1 ) );
      assertTrue( server.request( "<queryMore " ).contains( "<queryLocator>L1</queryLocator>" ) );
   }

   @Test
   void fieldsOfKnownObjectsUseTheirAccessor() throws IOException
   {
      SfMetaObject contact = new SfMetaObject();
      contact.addField( new SfMetaField( "lastmodifieddate", SfAccessorTimestamp.INSTANCE ) );
      session.context.getMetaMap().getEntry( SfSession.SCHEMA ).getSchema().addMetaObject( "Contact", contact );
      server.answer( "Query", "<queryResponse><result><done>true</done><records xsi:type=\"sf:sObject\">"
         + "<sf:LastModifiedDate>2024-05-01T10:15:30.000Z</sf:LastModifiedDate><sf:type>Contact</sf:type>"
         + "<sf:Id xsi:nil=\"true\"/><sf:LastModifiedDate>2024-05-01T10:15:30.000Z</sf:LastModifiedDate></records></result></queryResponse>" );

      List<Object> values = session.query( "SELECT LastModifiedDate, LastModifiedDate FROM Contact", 0 ).get( 0 ).getFields();

      assertEquals( "2024-05-01T10:15:30.000Z", values.get( 0 ) );
      assertEquals( Timestamp.from( Instant.parse( "2024-05-01T10:15:30Z" ) ), values.get( 1 ) );
   }

   @Test
   void unknownXsiTypeFailsTheQuery()
   {
      server.answer( "Query", "<queryResponse><result><done>true</done><records xsi:type=\"sf:sObject\">"
         + "<sf:type>Account</sf:type><sf:Shape xsi:type=\"sf:Polygon\">x</sf:Shape></records></result></queryResponse>" );
      IOException e = assertThrows( IOException.class, () -> session.query( "SELECT Shape FROM Account", 0 ) );
      assertTrue( e.getMessage().contains( "Unexpected XSI type: sf:Polygon" ), e.getMessage() );
   }

   @Test
   void retrieveDropsMissingRecords() throws IOException
   {
      server.answer( "Retrieve", "<retrieveResponse><result xsi:type=\"sf:sObject\"><sf:type>Account</sf:type>"
         + "<sf:Id>001A</sf:Id><sf:Name>Acme</sf:Name></result><result xsi:nil=\"true\"/></retrieveResponse>" );

      QueryResult result = new RetrieveMessage( session.context, session ).retrieve( "Name", "Account", List.of( "001A", "001X" ) );

      assertEquals( 1, result.getRecords().size() );
      assertEquals( "001A", ((SObjectRecord) result.getRecords().get( 0 )).getId() );
      assertEquals( List.of( "Acme" ), result.getRecords().get( 0 ).getFields() );
      assertTrue( server.request( "<retrieve " ).contains( "<sObjectType>Account</sObjectType><ids>001A</ids><ids>001X</ids>" ) );
   }

   @Test
   void createAndDeleteSendRecordsAndReadResults() throws IOException
   {
      SObject account = new SObject( "Account", null );
      account.getFieldsToNull().add( "Phone" );
      account.getFields().add( new BasicNameValuePair( "Name", "Acme" ) );
      account.getFields().add( new SoapParameter( "Parent", "Account", new BasicNameValuePair( "ExtId__c", "X1" ) ) );
      server.answer( "Create", "<createResponse><result><id>001N</id><success>true</success></result></createResponse>" );
      server.answer( "Delete", "<deleteResponse><result><errors><message>gone</message><statusCode>ENTITY_IS_DELETED</statusCode>"
         + "</errors><id>001N</id><success>false</success></result></deleteResponse>" );

      List<XmlElement> created = new SaveRequest( session.context, session ).create( List.of( account ) );
      List<XmlElement> deleted = new DeleteMessage( session.context, session ).delete( new String[] { "001N" } );

      assertEquals( "001N", created.get( 0 ).getString( "id" ) );
      assertTrue( created.get( 0 ).getBoolean( "success" ) );
      assertTrue( server.request( "<ns1:create " ).contains( "<ns1:sObjects><ns3:type>Account</ns3:type><fieldsToNull>Phone</fieldsToNull>"
         + "<ns3:id xsi:nil=\"true\"></ns3:id><Name>Acme</Name><Parent><ns3:type>Account</ns3:type><ExtId__c>X1</ExtId__c></Parent></ns1:sObjects>" ) );
      assertEquals( Boolean.FALSE, deleted.get( 0 ).getBoolean( "success" ) );
      assertEquals( "ENTITY_IS_DELETED", deleted.get( 0 ).getList( "errors" ).get( 0 ).getString( "statusCode" ) );
   }

   @Test
   void describeCallsReadTheCatalog() throws IOException
   {
      server.answer( "DescribeGlobal", "<describeGlobalResponse><result><encoding>UTF-8</encoding>"
         + "<sobjects><name>Account</name><queryable>true</queryable></sobjects>"
         + "<sobjects><name>Contact</name><queryable>false</queryable></sobjects></result></describeGlobalResponse>" );
      server.answer( "DescribeSObjects", "<describeSObjectsResponse><result><fields><name>Id</name><type>id</type></fields>"
         + "<fields><name>Name</name><type>string</type></fields><name>Account</name></result></describeSObjectsResponse>" );

      SoapRecord[] objects = new DescribeGlobalMessage( session.context, session ).describeGlobal();
      List<XmlElement> described = new DescribeSObjectsMessage( session.context, session ).describeSObjects( List.of( "Account" ) );

      assertEquals( 2, objects.length );
      assertEquals( "Account", objects[0].getString( "name" ) );
      assertEquals( Boolean.FALSE, objects[1].getBoolean( "queryable" ) );
      assertEquals( "Account", described.get( 0 ).getString( "name" ) );
      assertEquals( "string", described.get( 0 ).getList( "fields" ).get( 1 ).getString( "type" ) );
      assertTrue( server.request( "<describeSObjects " ).contains( "<sObjectType>Account</sObjectType>" ) );
   }

   @Test
   void serverTimestampAndFault() throws IOException
   {
      server.answer( "ServerTimestamp", "<getServerTimestampResponse><result><timestamp>2024-05-01T10:15:30.000Z</timestamp>"
         + "</result></getServerTimestampResponse>" );
      assertEquals( "2024-05-01T10:15:30.000Z",
         new ServerTimestampMessage( session.context, session ).getServerTimestamp().getString( "timestamp" ) );

      server.fault( "ServerTimestamp", "sf:INVALID_SESSION_ID", "Session expired" );
      ApiException e = assertThrows( ApiException.class, () -> new ServerTimestampMessage( session.context, session ).getServerTimestamp() );
      assertTrue( e.getMessage().contains( "sf:INVALID_SESSION_ID: Session expired" ), e.getMessage() );
   }

   @Test
   void metadataListCreateReadAndUpdate() throws IOException
   {
      server.answer( "ListMetadata", "<listMetadataResponse><result><fullName>A__c</fullName></result>"
         + "<result><fullName>B__c</fullName></result></listMetadataResponse>" );
      server.answer( "CreateMetadata", "<createMetadataResponse><result><fullName>Thing__c</fullName><success>true</success>"
         + "</result></createMetadataResponse>" );
      server.answer( "ReadMetadata", "<readMetadataResponse><result><records xsi:type=\"Profile\"><fullName>Admin</fullName>"
         + "<fieldPermissions><editable>true</editable><field>Account.Name</field><readable>true</readable></fieldPermissions>"
         + "</records></result></readMetadataResponse>" );
      server.answer( "UpdateMetadata", "<updateMetadataResponse><result><fullName>Admin</fullName><success>true</success>"
         + "</result></updateMetadataResponse>" );

      SoapRecord[] listed = new ListMetadataMessage( session.context, session ).listMetadata( "CustomObject" );
      assertEquals( 2, listed.length );
      assertEquals( "A__c", listed[0].getString( "fullName" ) );

      MetadataComponent thing = new MetadataComponent()
      {
         @Override
         public String name()
         {
            return "CustomObject";
         }

         @Override
         public void writeTo( CreateMetadataMessage message )
         {
            message.writeElement( "fullName", "Thing__c" );
         }
      };
      List<XmlElement> created = new CreateMetadataMessage( session.context, session ).createMetadata( List.of( thing ) );
      assertTrue( created.get( 0 ).getBoolean( "success" ) );
      assertTrue( server.request( "<createMetadata " ).contains( "xsi:type=\"CustomObject\"><fullName>Thing__c</fullName></metadata>" ) );

      XmlResponse profiles = new ReadMetadataMessage( session.context, session ).readMetadata( "Profile", List.of( "Admin" ) );
      List<XmlElement> updated = new UpdateMetadataMessage( session.context, session ).updateMetadata( profiles.getList( "records" ) );
      assertEquals( "Admin", updated.get( 0 ).getString( "fullName" ) );
      assertTrue( server.request( "<updateMetadata " ).contains( "<fullName>Admin</fullName><fieldPermissions><editable>true</editable>"
         + "<field>Account.Name</field><readable>true</readable></fieldPermissions>" ) );
   }
}
