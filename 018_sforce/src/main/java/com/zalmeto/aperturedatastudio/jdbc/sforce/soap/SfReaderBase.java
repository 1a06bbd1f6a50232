package com.zalmeto.aperturedatastudio.jdbc.sforce.soap;

import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfWebServiceSession;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.ConnectionConfig;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.core.ApiResponse;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.core.OperationType;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.core.ResponseSource;

import org.apache.http.NameValuePair;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Base of the SOAP messages: serialize writes the envelope through the element writer below, and
 * request POSTs it to the session's endpoint for the API and returns the response body.
 */
public abstract class SfReaderBase
{
   private static final HttpClient CLIENT = HttpClient.newHttpClient();

   protected final ConnectionConfig config;
   protected final SfWebServiceSession session;

   private final StringBuilder xml = new StringBuilder();
   private final Deque<String> open = new ArrayDeque<>();
   private boolean tagOpen;

   protected SfReaderBase( ConnectionConfig config, SfWebServiceSession session )
   {
      this.config = config;
      this.session = session;
   }

   /**
    * Writes the whole request with startElement, writeElement, writeText and pop.
    */
   protected abstract void serialize();

   protected ResponseSource invoke( ApiType api, OperationType operation, String name ) throws IOException
   {
      return request( api, operation, name );
   }

   /**
    * Counts the call (logins excepted) against the context's call governor, serializes the message
    * and posts it. A SOAP fault or any other status than 200 is thrown as ApiException.
    */
   protected ApiResponse request( ApiType api, OperationType operation, String name ) throws ApiException
   {
      if( operation != OperationType.LOGIN && config.getAdapterContext() != null )
      {
         config.getAdapterContext().getCallGovernor().increment();
      }
      xml.setLength( 0 );
      open.clear();
      tagOpen = false;
      xml.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
      serialize();

      ApiResponse response;
      try
      {
         HttpRequest post = HttpRequest.newBuilder( URI.create( session.getEndpoint( api ) ) )
            .header( "Content-Type", "text/xml; charset=UTF-8" )
            .header( "SOAPAction", '"' + name + '"' )
            .POST( HttpRequest.BodyPublishers.ofString( xml.toString() ) )
            .build();
         HttpResponse<byte[]> reply = CLIENT.send( post, HttpResponse.BodyHandlers.ofByteArray() );
         response = new ApiResponse( reply.statusCode(), reply.body() );
      }
      catch( IOException e )
      {
         throw new ApiException( name + ": " + e.getMessage(), e );
      }
      catch( InterruptedException e )
      {
         Thread.currentThread().interrupt();
         throw new ApiException( name + ": interrupted", e );
      }

      if( response.getStatus() != 200 )
      {
         String fault = null;
         try
         {
            XmlResponse detail = XmlResponse.parse( response, "Fault" );
            if( detail.getString( "faultstring" ) != null )
            {
               fault = detail.getString( "faultcode" ) + ": " + detail.getString( "faultstring" );
            }
         }
         catch( IOException e )
         {
            // not a SOAP fault; reported by status below
         }
         throw new ApiException( name + ": " + (fault != null ? fault : "HTTP status " + response.getStatus()), null );
      }
      return response;
   }

   /**
    * Opens an element; the arguments after the name are attribute name and value pairs.
    */
   public void startElement( String name, String... attributes )
   {
      closeTag();
      xml.append( '<' ).append( name );
      for( int i = 0; i + 1 < attributes.length; i += 2 )
      {
         xml.append( ' ' ).append( attributes[i] ).append( "=\"" );
         escape( attributes[i + 1] );
         xml.append( '"' );
      }
      open.push( name );
      tagOpen = true;
   }

   /**
    * Writes an element holding only text; a null value gives an empty element.
    */
   public void writeElement( String name, String value )
   {
      startElement( name );
      writeText( value );
      pop();
   }

   public void writeText( String text )
   {
      closeTag();
      if( text != null )
      {
         escape( text );
      }
   }

   /**
    * Closes the innermost open element.
    */
   public void pop()
   {
      closeTag();
      xml.append( "</" ).append( open.pop() ).append( '>' );
   }

   public void writeField( NameValuePair field )
   {
      writeElement( field.getName(), field.getValue() );
   }

   /**
    * Writes a reference by external id: the element holds the referenced object's type and the
    * name/value pair that identifies it.
    */
   public void writeParameter( SoapParameter parameter )
   {
      startElement( parameter.getElementName() );
      writeElement( "ns3:type", parameter.getType() );
      writeElement( parameter.getName(), parameter.getValue() );
      pop();
   }

   private void closeTag()
   {
      if( tagOpen )
      {
         xml.append( '>' );
         tagOpen = false;
      }
   }

   private void escape( String text )
   {
      for( int i = 0; i < text.length(); i++ )
      {
         char c = text.charAt( i );
         switch( c )
         {
            case '<': xml.append( "&lt;" ); break;
            case '>': xml.append( "&gt;" ); break;
            case '&': xml.append( "&amp;" ); break;
            case '"': xml.append( "&quot;" ); break;
            default: xml.append( c );
         }
      }
   }
}
