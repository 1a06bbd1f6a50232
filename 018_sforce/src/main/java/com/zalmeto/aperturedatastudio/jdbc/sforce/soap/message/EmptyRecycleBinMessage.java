/*
 * Sends a partner-API emptyRecycleBin call for an array of record ids and returns the result
 * elements of emptyRecycleBinResponse. emptyRecycleBin stores the ids before invoking; serialize
 * reads them and writes one ids element per entry. Unlike the delete message, it uses the API
 * operation type and declares only the partner namespace on the body element.
 */
package com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message;

import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfWebServiceSession;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.core.OperationType;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.ApiType;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SfReaderBase;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SoapNamespace;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.XmlElement;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.XmlResponse;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header.CallOptionsHeader;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header.SessionHeader;

import java.io.IOException;
import java.util.List;

public class EmptyRecycleBinMessage extends SfReaderBase {
   /**
    * Ids for the pending call; each emptyRecycleBin call overwrites it.
    */
   private String[] ids;

   public EmptyRecycleBinMessage(ConnectionContext context, SfWebServiceSession session) {
      super(context, session);
   }

   public List<XmlElement> emptyRecycleBin(String[] recordIds) throws IOException {
      this.ids = recordIds;
      return XmlResponse.parse(this.invoke(ApiType.PARTNER, OperationType.API, "EmptyRecycleBin"), "emptyRecycleBinResponse").getList("result");
   }

   @Override
   protected void serialize() {
      this.startElement("soap:Envelope", "xmlns:soap", SoapNamespace.SOAP.getUri());
      this.startElement("soap:Header");
      new SessionHeader(this.session, this, SoapNamespace.PARTNER);
      new CallOptionsHeader(this, SoapNamespace.PARTNER);
      this.pop();
      this.startElement("soap:Body");
      this.startElement("emptyRecycleBin", "xmlns", SoapNamespace.PARTNER.getUri());
      String[] idArray = this.ids;
      // A null array throws NullPointerException here, and an empty one sends emptyRecycleBin with
      // no ids. Three ids give three ids elements, in array order.
      int count = idArray.length;

      for(int index = 0; index < count; ++index) {
         String id = idArray[index];
         this.writeElement("ids", id);
      }

      this.pop();
      this.pop();
      this.pop();
   }
}
