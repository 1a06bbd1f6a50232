/*
 * Sends a metadata-API readMetadata call for one metadata type and a list of full names, and
 * returns the reply's result element as an XmlResponse. readMetadata stores the type and the
 * names, then calls request. serialize writes them into the body beneath session and call-option
 * headers.
 */
package com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message;

import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfWebServiceSession;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.ApiContext;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.core.OperationType;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.ApiType;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SfReaderBase;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SoapNamespace;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.XmlResponse;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header.CallOptionsHeader;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header.SessionHeader;

import java.io.IOException;
import java.util.List;

public class ReadMetadataMessage extends SfReaderBase {

  private String type;
  private List<String> fullNames;

  public ReadMetadataMessage(ApiContext context, SfWebServiceSession session) {
    super(context, session);
  }

  public XmlResponse readMetadata(String type, List<String> fullNames) throws IOException {
    this.type = type;
    this.fullNames = fullNames;
    return XmlResponse.parse(request(ApiType.METADATA, OperationType.API, "ReadMetadata"), "result");
  }

  @Override
  protected void serialize() {
    startElement("soap:Envelope", "xmlns:soap", SoapNamespace.SOAP.getUri());
    startElement("soap:Header");
    new SessionHeader(session, this, SoapNamespace.METADATA);
    new CallOptionsHeader(this, SoapNamespace.METADATA);
    pop();
    startElement("soap:Body");
    startElement("readMetadata", "xmlns", SoapNamespace.METADATA.getUri());
    writeElement("type", type);
    // Each name becomes its own repeated fullNames element, in list order. An empty list sends
    // only the type, and a null list throws a NullPointerException here.
    for (String fullName : fullNames) {
      writeElement("fullNames", fullName);
    }
    pop();
    pop();
    pop();
  }
}
