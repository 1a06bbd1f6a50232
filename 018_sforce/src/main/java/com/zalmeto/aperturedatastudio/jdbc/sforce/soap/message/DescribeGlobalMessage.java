/*
 * Sends a partner-API describeGlobal call and parses the reply into SoapRecord objects taken from
 * its sobjects elements. The request takes no arguments, so serialize writes only the session and
 * call-options headers and an empty describeGlobal element, and the instance keeps no state of its
 * own.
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

public class DescribeGlobalMessage extends SfReaderBase {
   public DescribeGlobalMessage(ConnectionContext context, SfWebServiceSession session) {
      super(context, session);
   }

   public SoapRecord[] describeGlobal() throws IOException {
      // The reply is read as an array of records through SoapRecord.parseArray, keyed on sobjects,
      // instead of through XmlResponse.
      return SoapRecord.parseArray(this.invoke(ApiType.PARTNER, OperationType.API, "DescribeGlobal"), "sobjects");
   }

   @Override
   protected void serialize() {
      this.startElement("soap:Envelope", "xmlns:soap", SoapNamespace.SOAP.getUri());
      this.startElement("soap:Header");
      new SessionHeader(this.session, this, SoapNamespace.PARTNER);
      new CallOptionsHeader(this, SoapNamespace.PARTNER);
      this.pop();
      this.startElement("soap:Body");
      this.startElement("describeGlobal", "xmlns", SoapNamespace.PARTNER.getUri());
      // Opened and closed straight away, so describeGlobal has no children.
      this.pop();
      this.pop();
      this.pop();
   }
}
