/*
 * Appends a SessionHeader element in the namespace the caller picks, carrying the session's
 * current id so the message being built is tied to that session.
 */
package com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header;

import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfWebServiceSession;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SfReaderBase;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SoapNamespace;

public class SessionHeader {
   public SessionHeader(SfWebServiceSession session, SfReaderBase writer, SoapNamespace namespace) {
      writer.startElement("SessionHeader", "xmlns", namespace.getUri());
      writer.writeElement("sessionId", session.getSessionId());
      writer.pop();
   }
}
