/*
 * Sends a metadata-API updateMetadata call that writes field permissions for a list of profiles,
 * and returns the result elements of the reply. updateMetadata stores the list and calls request.
 * serialize turns each XmlElement into a Profile metadata element, and the reply's
 * updateMetadataResponse is parsed for its result list.
 */
package com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message;

import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfWebServiceSession;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.ApiContext;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.core.OperationType;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.ApiType;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SfReaderBase;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SoapNamespace;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.XmlElement;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.XmlResponse;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header.AllOrNoneHeader;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header.CallOptionsHeader;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header.SessionHeader;

import java.io.IOException;
import java.util.List;

public class UpdateMetadataMessage extends SfReaderBase {

  private List<XmlElement> metadataList;

  public UpdateMetadataMessage(ApiContext context, SfWebServiceSession session) {
    super(context, session);
  }

  public List<XmlElement> updateMetadata(List<XmlElement> metadataList) throws IOException {
    this.metadataList = metadataList;
    return XmlResponse.parse(request(ApiType.METADATA, OperationType.API, "UpdateMetadata"), "updateMetadataResponse").getList("result");
  }

  @Override
  protected void serialize() {
    startElement("soap:Envelope", "xmlns:soap", SoapNamespace.SOAP.getUri());
    startElement("soap:Header");
    new SessionHeader(session, this, SoapNamespace.METADATA);
    new CallOptionsHeader(this, SoapNamespace.METADATA);
    // Unlike the read messages, this one adds an all-or-none header with the value true.
    new AllOrNoneHeader(this, true);
    pop();
    startElement("soap:Body");
    startElement("updateMetadata", "xmlns", SoapNamespace.METADATA.getUri());
    for (XmlElement metadata : metadataList) {
      // Every entry is typed Profile, whatever it holds. Only its fullName and fieldPermissions
      // entries are copied, and any other keys in the XmlElement are not sent.
      startElement("metadata", "xmlns:xsi", SoapNamespace.XSI.getUri(),
          "xsi:type", "Profile");
      writeElement("fullName", metadata.getString("fullName"));
      for (XmlElement fieldPermissions : metadata.getList("fieldPermissions")) {
        startElement("fieldPermissions");
        // Each permission writes editable, field and readable in that fixed order, reading each
        // value as a string from the source element.
        writeElement("editable", fieldPermissions.getString("editable"));
        writeElement("field", fieldPermissions.getString("field"));
        writeElement("readable", fieldPermissions.getString("readable"));
        pop();
      }
      pop();
    }
    // Closes updateMetadata, then the body, then the envelope.
    pop();
    pop();
    pop();
  }
}
