package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import com.zalmeto.aperturedatastudio.rightnow.externals.javax.xml.stream.XMLStreamException;
import com.zalmeto.aperturedatastudio.rightnow.externals.javax.xml.stream.XMLStreamReader;

/**
 * Builds an object from the XML element being read, using the given request context.
 */
public interface ObjectParser {
  Object parseElement(XMLStreamReader xmlReader, RequestContext context) throws XMLStreamException;
}
