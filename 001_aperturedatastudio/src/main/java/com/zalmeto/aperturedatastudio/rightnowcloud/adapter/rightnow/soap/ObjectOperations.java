/*
 * Runs batched Create, Destroy and Update calls for a set of service objects and reports failures
 * to the row batch. Each method writes every object into one envelope, adds ProcessingOptions when
 * any option bit is set, and invokes the transport. A SchemaException raised while invoking or
 * reading the reply is recorded as a Span on the batch, and the count reached so far is returned.
 * Stream errors are converted by ErrorFactory and thrown. Create also copies each new ID back into
 * the batch rows.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import java.util.List;
import java.util.logging.Logger;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.RowBatch;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.Span;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.RightNowErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

public class ObjectOperations {
  private static String REVISION = "$Revision$";

  public static final String NULL_ID = "00000000-0000-0000-0000-000000000000";
  /**
   * Bit flags combined into the processing options value; for example 3 sets both, while 1
   * suppresses only external events.
   */
  public static final int SUPPRESS_EVENTS = 1;
  public static final int SUPPRESS_RULES = 2;

  final RowBatch adapter;
  final RequestContext context;
  final SoapTransport session;
  final Logger logger;
  final RightNowErrorFactory rightNowContext;

  public ObjectOperations(SoapTransport client, RequestContext context, RowBatch adapter, RightNowErrorFactory rightNowContext) {
    this.session = client;
    this.context = context;
    this.adapter = adapter;
    this.rightNowContext = rightNowContext;
    // The logger comes from the error factory passed in, which therefore must not be null.
    logger = rightNowContext.logger;
  }

  public int create(List<IdentifiedObject> rowBuffer, int start, int numObjects) throws SchemaException {
    XMLStreamWriter xmlWriter;
    int numCreated;

    // Created IDs are stored in this column of each destination row.
    int firstColumnIndex = adapter.columnIndexes[0];

    // The buffer must hold exactly numObjects items; any other size is rejected before a request
    // is built.
    if (rowBuffer.size() != numObjects)
      throw ErrorFactory.create(40, (Object) "objects.size() != rowLength");

    numCreated = 0;

    try {
      xmlWriter = session.beginEnvelope(context, ServiceOperation.CREATE);

      for (int objectIndex = 0; objectIndex < numObjects; objectIndex++) {
        IdentifiedObject object = rowBuffer.get(objectIndex);
        object.writeElement(xmlWriter, context);
      }

      // Options follow the objects in the request body and are omitted when the value is 0.
      int processingOptions = context.getObjectParser().getProcessingOptions();
      if (processingOptions != 0)
        writeProcessingOptions(processingOptions, xmlWriter);

      try {
        session.invoke(context);
        XMLStreamReader xmlReader = session.getXmlReader();
        // Steps from the response start onto RNObjectsResult, with no whitespace allowed between
        // them.
        xmlReader.next();
        xmlReader.require(START_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "RNObjectsResult");

        // read each child element of RNObjectsResult: an IdentifiedObject.
        for (int xevent = xmlReader.next(); (xevent != END_ELEMENT); xevent = xmlReader.next()) {
          if (xevent != START_ELEMENT)
            continue;

          // Every child of RNObjectsResult must be an RNObjects element in the messages namespace.
          xmlReader.require(START_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "RNObjects");

          IdentifiedObject response;
          String type = xmlReader.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "type");

          // The xsi:type must be present; a type ending in :GenericObject is parsed as
          // GenericObject, and any other type as a plain IdentifiedObject.
          if (type.endsWith(":GenericObject")) {
            // create output object
            response = new GenericObject();
            response.parseElement(xmlReader, context);

          } else {
            response = new IdentifiedObject();
            response.parseElement(xmlReader, context);

            // The plain parse stops on the ID end tag, so this branch steps once more and checks
            // the RNObjects end tag itself.
            xmlReader.next();
            xmlReader.require(END_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "RNObjects");
          }

          // Results fill rows in reply order starting at start; with start 10 and three results,
          // rows 10, 11 and 12 get the IDs and 3 is returned.
          Object[] dstRow = adapter.rows[start + numCreated];
          numCreated++;

          dstRow[firstColumnIndex] = response.getId();
        }

        xmlReader.require(END_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "RNObjectsResult");
        xmlReader.next();
        xmlReader.require(END_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "CreateResponse");
      } catch (SchemaException ex) {
        // The failure is reported against the current batch number, with level, tag and name taken
        // from the exception; rows already filled keep their IDs and the partial count is
        // returned.
        Span span = new Span(adapter.getBatchNumber(), 0);
        span.setLevel(ex.getErrorCode());
        span.setTag(ex.getMessage());
        span.setName(ex.getSourceName());

        adapter.addResult(span);
      }
    } catch (XMLStreamException ex) {
      throw ErrorFactory.create(40, ex);
    }

    return numCreated;
  }

  public int destroy(List<IdentifiedObject> rowBuffer, int start, int numObjects) throws SchemaException {
    XMLStreamWriter xmlWriter;
    int numDestroyed;

    if (rowBuffer.size() != numObjects)
      throw ErrorFactory.create(40, (Object) "objects.size() != rowLength");

    numDestroyed = 0;

    try {
      xmlWriter = session.beginEnvelope(context, ServiceOperation.DESTROY);

      for (int objectIndex = 0; objectIndex < numObjects; objectIndex++) {
        IdentifiedObject object = rowBuffer.get(objectIndex);
        object.writeElement(xmlWriter, context);
      }

      int processingOptions = context.getObjectParser().getProcessingOptions();
      if (processingOptions != 0)
        writeProcessingOptions(processingOptions, xmlWriter);

      try {
        session.invoke(context);
        XMLStreamReader xmlReader = session.getXmlReader();

        // read the end element
        xmlReader.next();
        // Success means the response has no content: one step from where getXmlReader leaves the
        // reader must reach the DestroyResponse end tag.
        xmlReader.require(END_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "DestroyResponse");

        // Counted all-or-nothing: every object on success, and 0 if a SchemaException was
        // recorded.
        numDestroyed = numObjects;
      } catch (SchemaException ex) {
        Span span = new Span(adapter.getBatchNumber(), 0);
        span.setLevel(ex.getErrorCode());
        span.setTag(ex.getMessage());
        span.setName(ex.getSourceName());

        adapter.addResult(span);
      }
    } catch (XMLStreamException ex) {
      throw ErrorFactory.create(40, ex);
    }

    return numDestroyed;
  }

  public int update(List<IdentifiedObject> rowBuffer, int start, int numObjects) throws SchemaException {
    XMLStreamWriter xmlWriter;
    int numUpdated;

    if (rowBuffer.size() != numObjects)
      throw ErrorFactory.create(40, (Object) "objects.size() != rowLength");

    numUpdated = 0;

    try {
      xmlWriter = session.beginEnvelope(context, ServiceOperation.UPDATE);

      for (int objectIndex = 0; objectIndex < numObjects; objectIndex++) {
        IdentifiedObject object = rowBuffer.get(objectIndex);
        object.writeElement(xmlWriter, context);
      }

      int processingOptions = context.getObjectParser().getProcessingOptions();
      if (processingOptions != 0)
        writeProcessingOptions(processingOptions, xmlWriter);

      try {
        session.invoke(context);
        XMLStreamReader xmlReader = session.getXmlReader();

        // read the end element
        xmlReader.next();
        xmlReader.require(END_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "UpdateResponse");

        // As with destroy, success counts every object and a recorded failure leaves 0.
        numUpdated = numObjects;
      } catch (SchemaException ex) {
        Span span = new Span(adapter.getBatchNumber(), 0);
        span.setLevel(ex.getErrorCode());
        span.setTag(ex.getMessage());
        span.setName(ex.getSourceName());

        adapter.addResult(span);
      }
    } catch (XMLStreamException ex) {
      throw ErrorFactory.create(40, ex);
    }

    return numUpdated;
  }

  /**
   * Both flags are always written, each as the text true or false, so a value with only bit 2 set
   * yields SuppressExternalEvents false and SuppressRules true.
   */
  private final void writeProcessingOptions(int options, XMLStreamWriter xmlWriter) throws SchemaException, XMLStreamException {
    String suppressExternalEvents = "false";
    String suppressRules = "false";

    if ((options & SUPPRESS_EVENTS) > 0)
      suppressExternalEvents = "true";
    if ((options & SUPPRESS_RULES) > 0)
      suppressRules = "true";

    xmlWriter.writeStartElement("ProcessingOptions");

    xmlWriter.writeStartElement("SuppressExternalEvents");
    xmlWriter.writeCharacters(suppressExternalEvents);
    xmlWriter.writeEndElement();

    xmlWriter.writeStartElement("SuppressRules");
    xmlWriter.writeCharacters(suppressRules);
    xmlWriter.writeEndElement();

    xmlWriter.writeEndElement();
  }
}
