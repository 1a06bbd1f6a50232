package com.zalmeto.aperturedatastudio.jdbc.sforce.adapter;

import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.io.AdapterConnection;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.io.AdapterContext;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.io.DataSourceType;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata.MetaMap;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata.MetaSchema;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SoapRecord;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.XmlElement;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.DescribeGlobalMessage;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.DescribeSObjectsMessage;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.LoginMessage;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.QueryMessage;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.structs.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.structs.SObjectData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A connection's session: its context (meta map with the SFORCE schema, adapter context counting
 * the calls) and the login, which loads the catalog; messages are built on it.
 */
public class SfSession extends SfWebServiceSession
{
   public static final String SCHEMA = "SFORCE";

   public final AdapterContext adapterContext;
   public final ConnectionContext context;

   public SfSession( String server, int apiVersion )
   {
      super( server, apiVersion );
      MetaSchema schema = new MetaSchema( SCHEMA );
      MetaMap metaMap = new MetaMap( new SfMetaData( schema ) );
      metaMap.addEntry( SCHEMA, schema );
      adapterContext = new AdapterContext( SCHEMA );
      adapterContext.register( new AdapterConnection( adapterContext, DataSourceType.SALESFORCE ), SCHEMA );
      context = new ConnectionContext( metaMap, adapterContext );
   }

   public void login( String username, String password ) throws IOException
   {
      setLoginResult( new LoginMessage( context, this ).login( username, password ) );
      loadCatalog();
   }

   /**
    * Fills the SFORCE schema with the object types of describeGlobal, as describeSObjects gives
    * them (100 types a call): each field is read by the accessor of its SOAP type.
    */
   private void loadCatalog() throws IOException
   {
      MetaSchema schema = context.getMetaMap().getEntry( SCHEMA ).getSchema();
      List<String> types = new ArrayList<>();
      for( SoapRecord sObject : new DescribeGlobalMessage( context, this ).describeGlobal() )
      {
         types.add( sObject.getString( "name" ) );
      }
      DescribeSObjectsMessage describe = new DescribeSObjectsMessage( context, this );
      for( int i = 0; i < types.size(); i += 100 )
      {
         for( XmlElement described : describe.describeSObjects( types.subList( i, Math.min( i + 100, types.size() ) ) ) )
         {
            SfMetaObject metaObject = new SfMetaObject();
            for( XmlElement field : described.getList( "fields" ) )
            {
               metaObject.addField( new SfMetaField( field.getString( "name" ), field.getString( "type" ),
                  accessor( field.getString( "soapType" ) ) ) );
            }
            schema.addMetaObject( described.getString( "name" ), metaObject );
         }
      }
   }

   private static SfAccessor accessor( String soapType )
   {
      switch( soapType )
      {
         case "xsd:boolean":
            return SfAccessorScalar.BOOLEAN;
         case "xsd:int":
            return SfAccessorScalar.INTEGER;
         case "xsd:double":
            return SfAccessorScalar.DOUBLE;
         case "xsd:date":
            return SfAccessorScalar.DATE;
         case "xsd:dateTime":
            return SfAccessorTimestamp.INSTANCE;
         default:
            return SfAccessorString.INSTANCE;
      }
   }

   /**
    * Runs the query and follows its query locator with queryMore until the result is done.
    */
   public List<SObjectData> query( String soql, int batchSize ) throws IOException
   {
      QueryMessage message = new QueryMessage( context, this );
      QueryResult result = message.query( soql, batchSize );
      List<SObjectData> records = new ArrayList<>( result.getRecords() );
      while( !result.isDone() && result.getQueryLocator() != null )
      {
         result = message.queryMore( result.getQueryLocator(), batchSize );
         records.addAll( result.getRecords() );
      }
      return records;
   }
}
