/*
 * Models an analytics report that is read from a SOAP reply and written back as a request element.
 * Parsing first reuses the base class to read the ID. It then reads LookupName, CreatedTime and
 * UpdatedTime in that fixed order, and finally walks the remaining children, collecting columns
 * and filters into lists and keeping the Name text. Writing emits only the report's ID and its
 * filters, in list order, under an AnalyticsReport element typed with xsi:type.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

public class AnalyticsReport extends IdentifiedObject {
  /**
   * Maps numeric type codes to type names; a code with no entry, such as 2, gives null from get.
   */
  static final HashMap<Long, String> TYPE_NAMES = new HashMap<>();

  static {
    TYPE_NAMES.put(1L, "OBJECT");
    TYPE_NAMES.put(3L, "INTEGER");
    TYPE_NAMES.put(4L, "DATETIME");
    TYPE_NAMES.put(5L, "STRING");
    TYPE_NAMES.put(6L, "LONGTEXT");
    TYPE_NAMES.put(7L, "DATE");
  }

  protected List<ColumnInfo> columns = new ArrayList<>();
  protected List<ReportFilter> filters = new ArrayList<>();
  protected String name;
  private DatatypeFactory datatypeFactory;

  AnalyticsReport() {
    try {
      datatypeFactory = DatatypeFactory.newInstance();
    } catch (DatatypeConfigurationException e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  public List<ColumnInfo> getColumns() {
    // Recreates the list if it was set to null; the live field is returned, so changes made by a
    // caller change the report.
    if (columns == null)
      columns = new ArrayList<>();
    return columns;
  }

  public List<ReportFilter> getFilters() {
    return filters;
  }

  public String getName() {
    return name;
  }

  public void setName(String value) {
    name = value;
  }

  @Override
  final void parseElement(XMLStreamReader xmlReader, RequestContext context) throws XMLStreamException, SchemaException {
    String timeStr;

    super.parseElement(xmlReader, context);

    // These three reads must come in this order, right after the ID element the base parse stopped
    // on.
    super.lookupName = readNamedString(xmlReader, context, "urn:base.ws.rightnow.com/v1_4", "LookupName");

    timeStr = readNamedString(xmlReader, context, "urn:base.ws.rightnow.com/v1_4", "CreatedTime");
    // The text must be a valid XML Schema date or time lexical form, or the factory throws
    // IllegalArgumentException.
    super.createdTime = datatypeFactory.newXMLGregorianCalendar(timeStr);
    timeStr = readNamedString(xmlReader, context, "urn:base.ws.rightnow.com/v1_4", "UpdatedTime");
    super.updatedTime = datatypeFactory.newXMLGregorianCalendar(timeStr);

    // Ends on the first end tag seen at this level, so each branch must consume its child through
    // that child's own end tag.
    for (int event = xmlReader.next(); event != END_ELEMENT; event = xmlReader.next()) {
      if (event != START_ELEMENT)
        continue;

      String localName = xmlReader.getLocalName();

      if (localName.equals("Columns")) {
        // parse Columns child objects.
        ColumnInfo child = new ColumnInfo();
        child.parseElement(xmlReader, context);
        columns.add(child);

      } else if (localName.equals("Filters")) {
        String type = xmlReader.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "type");

        // The xsi:type attribute must be present, and a type not ending in AnalyticsReportFilter
        // stops parsing with an error.
        if (!type.endsWith("AnalyticsReportFilter"))
          throw ErrorFactory.create(40, (Object) ("Unsupported Filter Type: " + type));

        // parse Filters children
        ReportFilter child = new ReportFilter();
        child.parseElement(xmlReader, context);
        filters.add(child);

      } else if (localName.equals("Name")) {
        name = readString(xmlReader, context);

      } else if (localName.equals("Names")) {
        // forget "Name", we have LookupName etc.
        skipElement(xmlReader);
      } else {
        skipElement(xmlReader);
      }
    }

    // The end tag that stops the loop must be RNObjects in the messages namespace.
    xmlReader.require(END_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "RNObjects");
  }

  @Override
  public void writeElement(XMLStreamWriter xmlWriter, RequestContext context) throws XMLStreamException, SchemaException {
    xmlWriter.writeStartElement("AnalyticsReport");
    xmlWriter.writeNamespace("ns6", "urn:objects.ws.rightnow.com/v1_4");

    xmlWriter.writeNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    xmlWriter.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "type", "ns6:AnalyticsReport");

    xmlWriter.writeStartElement("ns3", "ID", "urn:base.ws.rightnow.com/v1_4");
    // The id must be set, since toString is called on it directly.
    xmlWriter.writeAttribute("id", super.id.toString());
    xmlWriter.writeEndElement();

    int numFilters = filters.size();
    for (int filter = 0; filter < numFilters; ++filter) {
      ReportFilter reportFilter = filters.get(filter);
      reportFilter.writeElement(xmlWriter, context);
    }

    xmlWriter.writeEndElement();
  }

}
