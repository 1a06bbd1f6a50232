package com.zalmeto.aperturedatastudio.jdbc.sforce.soap;

/**
 * Namespace URIs used when reading responses. XSI supplies the nil and type attributes checked by
 * the parsers.
 */
public enum SoapNamespace
{
   FAULT( "urn:fault.partner.soap.sforce.com" ),
   METADATA( "http://soap.sforce.com/2006/04/metadata" ),
   PARTNER( "urn:partner.soap.sforce.com" ),
   SOAP( "http://schemas.xmlsoap.org/soap/envelope/" ),
   SOBJECT( "urn:sobject.partner.soap.sforce.com" ),
   XSI( "http://www.w3.org/2001/XMLSchema-instance" );

   // Defines a single URI string.
   private final String uri;

   // A private constructor for the enum type
   private SoapNamespace( String uri )
   {
      this.uri = uri;
   }

   public String getUri()
   {
      return uri;
   }

}
