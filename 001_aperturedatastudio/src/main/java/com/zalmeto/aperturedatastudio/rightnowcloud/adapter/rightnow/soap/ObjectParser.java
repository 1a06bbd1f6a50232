/*
 * Contract for a parser that turns the element at the reader's position into an object.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public interface ObjectParser {
  Object parseElement(XMLStreamReader xmlReader, RequestContext context) throws XMLStreamException;
}
