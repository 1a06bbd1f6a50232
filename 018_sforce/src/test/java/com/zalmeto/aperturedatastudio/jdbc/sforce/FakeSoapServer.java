package com.zalmeto.aperturedatastudio.jdbc.sforce;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test stand-in for the hosted SOAP service: a loopback HTTP server that answers each SOAPAction
 * with the body set by the test (Login answers by itself) and keeps the requests it got.
 */
final class FakeSoapServer implements AutoCloseable
{
   static final String SESSION_ID = "SESSION-1";

   private final HttpServer server;
   private final Map<String, String[]> answers = new ConcurrentHashMap<>();
   final List<String> requests = new CopyOnWriteArrayList<>();

   FakeSoapServer() throws IOException
   {
      server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
      server.createContext( "/", this::handle );
      server.start();
      answer( "Login", "<loginResponse><result><metadataServerUrl>" + base() + "/services/Soap/m/61.0/00D</metadataServerUrl>"
         + "<serverUrl>" + base() + "/services/Soap/u/61.0/00D</serverUrl><sessionId>" + SESSION_ID
         + "</sessionId><userInfo><userName>u@example.com</userName></userInfo></result></loginResponse>" );
   }

   String base()
   {
      return "http://127.0.0.1:" + server.getAddress().getPort();
   }

   void answer( String action, String body )
   {
      answers.put( action, new String[] { "200", body } );
   }

   void fault( String action, String code, String text )
   {
      answers.put( action, new String[] { "500",
         "<soapenv:Fault><faultcode>" + code + "</faultcode><faultstring>" + text + "</faultstring></soapenv:Fault>" } );
   }

   /** The last request whose body holds the text. */
   String request( String text )
   {
      for( int i = requests.size() - 1; i >= 0; i-- )
      {
         if( requests.get( i ).contains( text ) )
         {
            return requests.get( i );
         }
      }
      throw new AssertionError( "no request with " + text + " in " + requests );
   }

   private void handle( HttpExchange exchange ) throws IOException
   {
      requests.add( new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ) );
      String action = exchange.getRequestHeaders().getFirst( "SOAPAction" ).replace( "\"", "" );
      String[] answer = answers.getOrDefault( action, new String[] { "500",
         "<soapenv:Fault><faultcode>sf:UNKNOWN</faultcode><faultstring>no answer for " + action + "</faultstring></soapenv:Fault>" } );
      byte[] body = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
         + " xmlns=\"urn:partner.soap.sforce.com\" xmlns:sf=\"urn:sobject.partner.soap.sforce.com\""
         + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>" + answer[1]
         + "</soapenv:Body></soapenv:Envelope>").getBytes( StandardCharsets.UTF_8 );
      exchange.getResponseHeaders().add( "Content-Type", "text/xml; charset=UTF-8" );
      exchange.sendResponseHeaders( Integer.parseInt( answer[0] ), body.length );
      try( OutputStream out = exchange.getResponseBody() )
      {
         out.write( body );
      }
   }

   @Override
   public void close()
   {
      server.stop( 0 );
   }
}
