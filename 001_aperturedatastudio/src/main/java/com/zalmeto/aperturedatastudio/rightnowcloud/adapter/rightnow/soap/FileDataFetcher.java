/*
 * Requests one file's contents through GetFileData and returns them as a BinaryValue. The request
 * identifies the owning object by ID and object type and names the file by its ID. It also asks
 * the service to disable MTOM unless the transport has it enabled. The reply's bytes come either
 * from the transport's MTOM data or from Base64 text in the FileData element, depending on what
 * invoke returns.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.Base64BinaryType;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.types.BinaryValue;

public class FileDataFetcher {
  public static FileDataFetcher instance = new FileDataFetcher();

  public BinaryValue fetchFileData(SoapTransport session, RequestContext context, String objectType, long id, long fileId) throws SchemaException {
    XMLStreamWriter xmlWriter;
    byte[] fileData;
    boolean closeContainer;

    try {
      xmlWriter = session.beginEnvelope(context, ServiceOperation.GETFILEDATA);

      xmlWriter.writeStartElement("RNObject");
      xmlWriter.writeNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
      xmlWriter.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "type", "ns2:GenericObject");

      xmlWriter.writeStartElement("ns3", "ID", "urn:base.ws.rightnow.com/v1_4");
      xmlWriter.writeAttribute("id", String.valueOf(id));
      xmlWriter.writeEndElement();

      xmlWriter.writeStartElement("ns2", "ObjectType", "urn:generic.ws.rightnow.com/v1_4");

      // A name such as Sales$Order is split at the first dollar sign into Namespace Sales and
      // TypeName Order; a name with no dollar sign is sent whole as TypeName.
      int separatorIndex = objectType.indexOf("$");

      if (separatorIndex != -1) {
        xmlWriter.writeStartElement("ns2", "Namespace", "urn:generic.ws.rightnow.com/v1_4");
        xmlWriter.writeCharacters(objectType.substring(0, separatorIndex));
        xmlWriter.writeEndElement();
        xmlWriter.writeStartElement("ns2", "TypeName", "urn:generic.ws.rightnow.com/v1_4");
        xmlWriter.writeCharacters(objectType.substring(separatorIndex + 1));
        xmlWriter.writeEndElement();
      } else {
        xmlWriter.writeStartElement("ns2", "TypeName", "urn:generic.ws.rightnow.com/v1_4");
        xmlWriter.writeCharacters(objectType);
        xmlWriter.writeEndElement();
      }

      // Closes ObjectType and then RNObject, in that order, so FileID is written after them as a
      // sibling.
      xmlWriter.writeEndElement();
      xmlWriter.writeEndElement();

      xmlWriter.writeStartElement("FileID");
      xmlWriter.writeAttribute("id", String.valueOf(fileId));
      xmlWriter.writeEndElement();

      xmlWriter.writeStartElement("DisableMTOM");
      // Negated flag: a transport with MTOM enabled sends false.
      xmlWriter.writeCharacters(String.valueOf(!session.isMtomEnabled()));
      xmlWriter.writeEndElement();

      fileData = null;

      closeContainer = session.invoke(context);
      // When invoke returns true, the bytes are taken from the transport's MTOM data and the XML
      // reply is not read here.
      if (closeContainer) {
        fileData = session.getMtomData();
      } else {
        XMLStreamReader xmlReader = session.getXmlReader();
        xmlReader.require(START_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "GetFileDataResponse");
        // Only one step is taken, so FileData must follow the response start tag with no text or
        // whitespace event between them.
        xmlReader.next();

        xmlReader.require(START_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "FileData");

        char[] chars = SoapElement.readString(xmlReader, context).toCharArray();
        fileData = Base64BinaryType.decodeBase64(chars, chars.length);

        xmlReader.next();
        xmlReader.require(END_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "GetFileDataResponse");
      }
    } catch (XMLStreamException ex) {
      throw ErrorFactory.create(40, ex);
    }

    return new BinaryValue(fileData, false);
  }
}
