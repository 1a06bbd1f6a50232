/*
 * Sends a GetMetaDataForClass request naming each requested class and returns the class metadata
 * parsed from the reply. The request body gets one ClassName element per entry of classes. The
 * transport is then invoked, and the reply is handed to a MetaDataClassList, with the response
 * start and end tags checked around it.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import java.util.ArrayList;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

public class ClassMetaDataFetcher {
  /**
   * Shared instance; the class holds no state of its own.
   */
  public static ClassMetaDataFetcher instance = new ClassMetaDataFetcher();

  public ArrayList<MetaDataClass> fetchMetaDataForClass(SoapTransport session, RequestContext context, String[] classes, QualifiedType[] qualifiedTypes, String[] genericTypes) throws SchemaException {
    XMLStreamReader xmlReader;
    XMLStreamWriter xmlWriter;
    ArrayList<MetaDataClass> metaData;

    try {
      xmlWriter = session.beginEnvelope(context, ServiceOperation.GETMETADATAFORCLASS);

      // A null array writes no ClassName elements, so the request names no class.
      if (classes != null) {
        for (int classId = 0; classId < classes.length; classId++) {
          xmlWriter.writeStartElement("ClassName");
          xmlWriter.writeCharacters(classes[classId]);
          xmlWriter.writeEndElement();
        }
      }

      session.invoke(context);
      xmlReader = session.getXmlReader();

      xmlReader.require(START_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "GetMetaDataForClassResponse");

      MetaDataClassList metaDataList = new MetaDataClassList();
      metaDataList.parseElement(xmlReader, context);

      xmlReader.require(END_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "GetMetaDataForClassResponse");

      metaData = metaDataList.metaDataClasses;
    } catch (XMLStreamException ex) {
      // Stream errors are wrapped through ErrorFactory and leave as SchemaException.
      throw ErrorFactory.create(40, ex);
    }

    return metaData;
  }
}
