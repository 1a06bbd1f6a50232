package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.io;

import javax.xml.stream.XMLInputFactory;

/**
 * XML factories for reading responses.
 */
public class XmlUtil
{
   /**
    * A new input factory with DTDs and external entities disabled.
    */
   public static XMLInputFactory newXMLInputFactoryInstance()
   {
      XMLInputFactory factory = XMLInputFactory.newInstance();
      factory.setProperty( XMLInputFactory.SUPPORT_DTD, false );
      factory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false );
      return factory;
   }
}
