/*
 * Sends a GetMetaData request with an empty body and returns the metadata of every class in the
 * reply. The transport writes and invokes the envelope. A MetaDataClassList then parses everything
 * between the response start and end tags, both of which are checked.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.util.ArrayList;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

/**
 * Fetches metadata for every class with GetMetaData.
 */
public class MetaDataFetcher {
  public static MetaDataFetcher instance = new MetaDataFetcher();

  public ArrayList<MetaDataClass> fetchMetaData(SoapTransport session, RequestContext context) throws SchemaException {
    XMLStreamReader xmlReader;
    ArrayList<MetaDataClass> metaData;

    try {
      // The returned writer is not needed, since the operation takes no arguments.
      session.beginEnvelope(context, ServiceOperation.GETMETADATA);
      session.invoke(context);
      xmlReader = session.getXmlReader();

      xmlReader.require(START_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "GetMetaDataResponse");

      MetaDataClassList metaDataList = new MetaDataClassList();
      metaDataList.parseElement(xmlReader, context);

      xmlReader.require(END_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "GetMetaDataResponse");

      metaData = metaDataList.metaDataClasses;
    } catch (XMLStreamException ex) {
      // Stream errors leave as a SchemaException built by ErrorFactory.
      throw ErrorFactory.create(40, ex);
    }

    return metaData;
  }
}
