package com.zalmeto.aperturedatastudio.jdbc.sforce.adapter;

import javax.xml.stream.XMLStreamReader;

/**
 * What an accessor reads a value with: the session and the parser positioned on the value's
 * element.
 */
public class SfAccessorContext
{
   public final SfSession session;
   public final XMLStreamReader parser;

   public SfAccessorContext( SfSession session, XMLStreamReader parser )
   {
      this.session = session;
      this.parser = parser;
   }
}
