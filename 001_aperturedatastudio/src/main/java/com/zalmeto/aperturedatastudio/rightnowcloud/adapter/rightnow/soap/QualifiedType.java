/*
 * Holds a generic namespace and type name pair read from reply XML. Parsing reads Namespace and
 * then TypeName, which must appear in that order, and takes one more step past the last of them.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class QualifiedType extends SoapElement {
  protected String namespace;
  protected String typeName;

  public String getNamespace() {
    return namespace;
  }

  public void setNamespace(String value) {
    namespace = value;
  }

  public String getTypeName() {
    return typeName;
  }

  public void setTypeName(String value) {
    typeName = value;
  }

  @Override
  final void parseElement(XMLStreamReader xmlReader, RequestContext context) throws XMLStreamException {
    namespace = readNamedString(xmlReader, context, "urn:generic.ws.rightnow.com/v1_4", "Namespace");
    typeName = readNamedString(xmlReader, context, "urn:generic.ws.rightnow.com/v1_4", "TypeName");

    xmlReader.next();
  }
}
