package com.zalmeto.aperturedatastudio.jdbc.sforce.adapter;

import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.ApiType;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SoapRecord;

/**
 * The web service side of a session: the API version, the login endpoint, and the session id and
 * endpoints that the login returned.
 */
public class SfWebServiceSession
{
   public final int apiVersion;
   private final String loginUrl;
   private String sessionId;
   private String serverUrl;
   private String metadataServerUrl;

   /**
    * @param server      base address of the login server, e.g. https://host[:port]
    * @param apiVersion  the API version, e.g. 61
    */
   public SfWebServiceSession( String server, int apiVersion )
   {
      this.apiVersion = apiVersion;
      this.loginUrl = server.replaceAll( "/+$", "" ) + "/services/Soap/u/" + apiVersion + ".0";
   }

   public String getSessionId()
   {
      return sessionId;
   }

   /**
    * Takes the session id and the partner and metadata endpoints from a login result.
    */
   public void setLoginResult( SoapRecord result )
   {
      sessionId = result.getString( "sessionId" );
      serverUrl = result.getString( "serverUrl" );
      metadataServerUrl = result.getString( "metadataServerUrl" );
   }

   /**
    * The address that calls of the API are posted to; before login only LOGIN has one.
    */
   public String getEndpoint( ApiType api )
   {
      String url = api == ApiType.LOGIN ? loginUrl : api == ApiType.PARTNER ? serverUrl : metadataServerUrl;
      if( url == null )
      {
         throw new IllegalStateException( "Not logged in: no endpoint for " + api );
      }
      return url;
   }
}
