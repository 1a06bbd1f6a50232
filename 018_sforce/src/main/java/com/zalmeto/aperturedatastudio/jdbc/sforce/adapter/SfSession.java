package com.zalmeto.aperturedatastudio.jdbc.sforce.adapter;

import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.io.AdapterConnection;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.io.AdapterContext;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.io.DataSourceType;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata.MetaMap;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata.MetaSchema;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.LoginMessage;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message.QueryMessage;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.structs.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.structs.SObjectData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A connection's session: its context (meta map with the SFORCE schema, adapter context counting
 * the calls) and the login; messages are built on it.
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
