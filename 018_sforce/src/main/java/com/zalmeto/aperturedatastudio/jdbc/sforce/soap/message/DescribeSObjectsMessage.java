/*
 * Sends a partner-API describeSObjects call for a list of object type names and returns the result
 * elements of describeSObjectsResponse. describeSObjects stores the list before invoking;
 * serialize reads it and writes one sObjectType element per name, inside a describeSObjects
 * element that also declares the fault and sobject namespaces.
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
import java.util.Iterator;
import java.util.List;

public class DescribeSObjectsMessage extends SfReaderBase {
   /**
    * Type names for the pending call; each describeSObjects call overwrites it.
    */
   private List<String> sObjectTypes;

   public DescribeSObjectsMessage(ConnectionContext context, SfWebServiceSession session) {
      super(context, session);
   }

   public List<XmlElement> describeSObjects(List<String> types) throws IOException {
      this.sObjectTypes = types;
      return XmlResponse.parse(this.invoke(ApiType.PARTNER, OperationType.API, "DescribeSObjects"), "describeSObjectsResponse").getList("result");
   }

   @Override
   protected void serialize() {
      this.startElement("soap:Envelope", "xmlns:soap", SoapNamespace.SOAP.getUri());
      this.startElement("soap:Header");
      new SessionHeader(this.session, this, SoapNamespace.PARTNER);
      new CallOptionsHeader(this, SoapNamespace.PARTNER);
      this.pop();
      this.startElement("soap:Body");
      this.startElement("describeSObjects", "xmlns", SoapNamespace.PARTNER.getUri(), "xmlns:ns2", SoapNamespace.FAULT.getUri(), "xmlns:ns3", SoapNamespace.SOBJECT.getUri());
      Iterator typeIterator = this.sObjectTypes.iterator();

      // Names are written in list order, so [A, B] becomes sObjectType A, then sObjectType B. An
      // empty list gives an empty describeSObjects element, and a null list fails at iterator().
      while(typeIterator.hasNext()) {
         String sObjectType = (String)typeIterator.next();
         this.writeElement("sObjectType", sObjectType);
      }

      // Closes describeSObjects, then soap:Body, then soap:Envelope.
      this.pop();
      this.pop();
      this.pop();
   }
}
