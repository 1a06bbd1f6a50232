/*
 * Base for service objects that carry a numeric ID, a lookup name, and created and updated
 * timestamps. Its parse reads only the ID element that opens the object and leaves the reader on
 * that element's end tag, where subclasses such as AnalyticsReport continue.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import javax.xml.datatype.XMLGregorianCalendar;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

public class IdentifiedObject extends SoapElement {
  protected Long id;
  protected String lookupName;
  protected XMLGregorianCalendar createdTime;
  protected XMLGregorianCalendar updatedTime;

  public Long getId() {
    return id;
  }

  public void setId(Long value) {
    id = value;
  }

  public String getLookupName() {
    return lookupName;
  }

  public void setLookupName(String value) {
    lookupName = value;
  }

  public XMLGregorianCalendar getCreatedTime() {
    return createdTime;
  }

  public void setCreatedTime(XMLGregorianCalendar value) {
    createdTime = value;
  }

  public XMLGregorianCalendar getUpdatedTime() {
    return updatedTime;
  }

  public void setUpdatedTime(XMLGregorianCalendar value) {
    updatedTime = value;
  }

  @Override
  void parseElement(XMLStreamReader xmlReader, RequestContext context) throws XMLStreamException, SchemaException {
    String idStr;

    // The very next event must be the ID start tag, so whitespace before it would fail the
    // require.
    xmlReader.next();
    xmlReader.require(START_ELEMENT, "urn:base.ws.rightnow.com/v1_4", "ID");

    idStr = xmlReader.getAttributeValue(null, "id");
    // A missing or non-numeric id attribute makes Long.valueOf throw NumberFormatException.
    id = Long.valueOf(idStr);

    xmlReader.next();
    xmlReader.require(END_ELEMENT, "urn:base.ws.rightnow.com/v1_4", "ID");
  }

  /**
   * Writes nothing; subclasses override it to emit their own request element.
   */
  public void writeElement(XMLStreamWriter xmlWriter, RequestContext context) throws XMLStreamException, SchemaException {
  }
}
