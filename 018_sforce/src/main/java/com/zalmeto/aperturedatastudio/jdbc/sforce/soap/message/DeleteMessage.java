/*
 * Builds and sends a partner-API delete call for an array of record ids and returns the result
 * elements of deleteResponse. delete stores the ids, then invokes with the DELETE operation type;
 * serialize reads them and writes one ids element per entry inside a delete element that also
 * declares the fault and sobject namespaces.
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

public class DeleteMessage extends SfReaderBase {
   /**
    * Ids for the pending call; each delete call overwrites it.
    */
   private String[] ids;

   public DeleteMessage(ConnectionContext context, SfWebServiceSession session) {
      super(context, session);
   }

   public List<XmlElement> delete(String[] recordIds) throws IOException {
      this.ids = recordIds;
      return XmlResponse.parse(this.invoke(ApiType.PARTNER, OperationType.DELETE, "Delete"), "deleteResponse").getList("result");
   }

   @Override
   protected void serialize() {
      this.startElement("soap:Envelope", "xmlns:soap", SoapNamespace.SOAP.getUri());
      this.startElement("soap:Header");
      new SessionHeader(this.session, this, SoapNamespace.PARTNER);
      new CallOptionsHeader(this, SoapNamespace.PARTNER);
      this.pop();
      this.startElement("soap:Body");
      this.startElement("delete", "xmlns", SoapNamespace.PARTNER.getUri(), "xmlns:ns2", SoapNamespace.FAULT.getUri(), "xmlns:ns3", SoapNamespace.SOBJECT.getUri());
      String[] idArray = this.ids;
      // A null array fails here with NullPointerException, and an empty one yields a delete
      // element with no ids children. Array order is kept, so ids {a, b} are written as ids a,
      // then ids b.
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
