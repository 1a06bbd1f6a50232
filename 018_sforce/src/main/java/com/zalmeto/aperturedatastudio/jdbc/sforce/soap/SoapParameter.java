/*
 * Holds one SOAP parameter as four strings: an element name and type given by the caller, and a
 * name and value taken from an HttpClient pair.
 */
package com.zalmeto.aperturedatastudio.jdbc.sforce.soap;

import org.apache.http.NameValuePair;

public class SoapParameter
{
   private final String elementName;
   private final String type;
   private final String name;
   private final String value;

   /**
    * Reads the pair's name and value once, here at construction.
    */
   public SoapParameter( String elementName, String type, NameValuePair parameter )
   {
      this.elementName = elementName;
      this.type = type;
      name = parameter.getName();
      value = parameter.getValue();
   }

   public String getElementName()
   {
      return elementName;
   }

   public String getType()
   {
      return type;
   }

   public String getName()
   {
      return name;
   }

   public String getValue()
   {
      return value;
   }

}
