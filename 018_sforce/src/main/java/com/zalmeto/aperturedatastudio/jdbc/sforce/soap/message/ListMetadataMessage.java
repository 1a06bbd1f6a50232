/*
 * Sends a metadata-API listMetadata call for one metadata type and parses the result elements of
 * the reply into SoapRecord objects. listMetadata stores the type before invoking, and serialize
 * writes it inside a single queries element followed by a fixed asOfVersion.
 */
package com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message;

import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfWebServiceSession;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.core.OperationType;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.ApiType;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SfReaderBase;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SoapNamespace;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SoapRecord;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header.CallOptionsHeader;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header.SessionHeader;

import java.io.IOException;

public class ListMetadataMessage extends SfReaderBase {
   /**
    * Metadata type for the pending call; each listMetadata call overwrites it.
    */
   private String type;

   public ListMetadataMessage(ConnectionContext context, SfWebServiceSession session) {
      super(context, session);
   }

   public SoapRecord[] listMetadata(String metadataType) throws IOException {
      this.type = metadataType;
      return SoapRecord.parseArray(this.invoke(ApiType.METADATA, OperationType.API, "ListMetadata"), "result");
   }

   @Override
   protected void serialize() {
      this.startElement("soap:Envelope", "xmlns:soap", SoapNamespace.SOAP.getUri());
      this.startElement("soap:Header");
      new SessionHeader(this.session, this, SoapNamespace.METADATA);
      new CallOptionsHeader(this, SoapNamespace.METADATA);
      this.pop();
      this.startElement("soap:Body");
      this.startElement("listMetadata", "xmlns", SoapNamespace.METADATA.getUri());
      // Only one queries element is written, so each call lists a single type.
      this.startElement("queries");
      this.writeElement("type", this.type);
      // Closes queries before asOfVersion, which has to sit directly under listMetadata rather
      // than inside the query.
      this.pop();
      this.writeElement("asOfVersion", "61.0");
      this.pop();
      this.pop();
      this.pop();
   }
}
