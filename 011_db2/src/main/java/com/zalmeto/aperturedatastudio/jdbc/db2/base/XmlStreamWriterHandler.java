/*
 * Receives SAX events and replays them on a StAX XMLStreamWriter that writes UTF-8 into an
 * in-memory binary buffer, whose bytes getInputStream then exposes. Namespace mappings announced
 * by startPrefixMapping are queued on a stack and bound only in the next startElement, after the
 * element start has been written. Output is flushed to the buffer in endDocument, so reading the
 * stream before that call may miss text still held by the writer.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Stack;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class XmlStreamWriterHandler implements ContentHandler {

  public static String footprint = "$Revision$";
  
  com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer buffer;

  private XMLStreamWriter writer = null;

  /**
   * Holds prefix and URI in pairs, pushed by startPrefixMapping and popped by the next
   * startElement, which empties it.
   */
  private final Stack prefixStack;

  XmlStreamWriterHandler() {
    buffer = new com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer();
    OutputStream os = buffer.getOutputStream();
    // The buffered bytes are encoded as UTF-8 to match the XML declaration.
    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
    try {
      XMLOutputFactory factory = XMLOutputFactory.newInstance();
      writer = factory.createXMLStreamWriter(osw);
    } catch (Exception e) {
      // ignore
    }
    prefixStack = new Stack();
  }

  /**
   * Reads the bytes written into the buffer; call it after endDocument so the flush has pushed all
   * output through.
   */
  public InputStream getInputStream() {
    return buffer.getInputStream();
  }
  
  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#endDocument() */
  @Override
  public void endDocument() throws SAXException {
    try {
      // writeEndDocument closes any still-open elements; flush then pushes the writer's and
      // encoder's pending characters into the buffer.
      writer.writeEndDocument();
      writer.flush();
    } catch (XMLStreamException e) {
      throw new SAXException(e);
    }
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#startDocument() */
  @Override
  public void startDocument() throws SAXException {
    try {
      writer.writeStartDocument();
    } catch (XMLStreamException e) {
      throw new SAXException(e);
    }
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#characters(char[], int, int) */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    try {
      writer.writeCharacters(ch, start, length);
    } catch (XMLStreamException e) {
      throw new SAXException(e);
    }
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int) */
  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    // Forwarded to characters so whitespace the parser marks as ignorable is still kept in the
    // output.
    characters (ch, start, length);
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
    // no action
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String) */
  @Override
  public void skippedEntity(String name) throws SAXException {
    try {
      writer.writeEntityRef(name);
    } catch (XMLStreamException e) {
      throw new SAXException(e);
    }
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator) */
  @Override
  public void setDocumentLocator(Locator locator) {
    // do nothing
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String) */
  @Override
  public void processingInstruction(String target, String data) throws SAXException {
    try {
      writer.writeProcessingInstruction(target, data);
    } catch (XMLStreamException e) {
      throw new SAXException(e);
    }
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String) */
  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    // The xml prefix is bound by definition and must not be declared, so its mapping is dropped.
    if (prefix.equals("xml")) {
      return;
    }
    if (prefix == null) {
      prefix = "";
    }
    // Prefix is pushed first, then URI, so startElement pops the URI before the prefix.
    prefixStack.add(prefix);
    prefixStack.add(uri);
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String,
   * java.lang.String) */
  @Override
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    try {
      writer.writeEndElement();
    } catch (XMLStreamException e) {
      throw new SAXException(e);
    }
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String,
   * java.lang.String, org.xml.sax.Attributes) */
  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
    throws SAXException {
    try {
      // The element start is written before the queued mappings are applied, so setPrefix and
      // setDefaultNamespace bind them in the new element's scope; prefixOf takes the prefix from
      // qName, e.g. ns:item gives ns.
      writer.writeStartElement(prefixOf(qName), localName, namespaceURI);
      while (prefixStack.size() != 0) {
        String uri = (String)prefixStack.pop();
        String prefix = (String)prefixStack.pop();
        // An empty prefix stands for the default namespace and is bound through
        // setDefaultNamespace.
        if (prefix.length() == 0) {
          writer.setDefaultNamespace(uri);
        } else {
          writer.setPrefix(prefix, uri);
        }
      }
      writeAttributes (atts);
    } catch (XMLStreamException e) {
      throw new SAXException(e);
    }
  }

  private void writeAttributes(Attributes atts) throws XMLStreamException {
    // Each attribute keeps its own prefix from its qName alongside its URI and local name; an
    // unprefixed qName yields an empty prefix.
    for (int i = 0; i < atts.getLength(); i++) {
      writer.writeAttribute(prefixOf(atts.getQName(i)), atts.getURI(i), atts.getLocalName(i),
        atts.getValue(i));
    }      
  }

  private String prefixOf(String qname) {
    // Returns the text before the first colon, or an empty string when there is none: a:b gives a,
    // b gives an empty prefix.
    int i = qname.indexOf(':');
    if (i == -1) {
      return "";
    } else {
      return qname.substring(0, i);
    }
  }

}
