package com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.util;

import javax.xml.stream.XMLInputFactory;

/**
 * Creates XML readers that resolve no DTD and no external entity.
 */
public final class XmlSupport {

  private XmlSupport() {
  }

  public static XMLInputFactory newInputFactory() {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    return factory;
  }
}
