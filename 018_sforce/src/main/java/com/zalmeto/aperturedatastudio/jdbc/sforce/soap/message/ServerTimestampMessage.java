/*
 * Asks the partner API for the server's current time and returns the parsed reply as a SoapRecord.
 * getServerTimestamp calls request, which relies on serialize for an envelope with session and
 * call-option headers and an empty getServerTimestamp element.
 */
package com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message;

import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfWebServiceSession;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.ApiContext;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.core.ApiResponse;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.core.OperationType;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.ApiType;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SfReaderBase;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SoapNamespace;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SoapRecord;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header.CallOptionsHeader;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header.SessionHeader;

import java.io.IOException;

public class ServerTimestampMessage extends SfReaderBase {

  public ServerTimestampMessage(ApiContext context, SfWebServiceSession session) {
    super(context, session);
  }

  public SoapRecord getServerTimestamp() throws ApiException {
    ApiResponse response = request(ApiType.PARTNER, OperationType.API, "ServerTimestamp");
    // Only the parse step sits inside the try. ExceptionFactory turns an IOException from it into
    // an ApiException, matching the exception this method declares.
    try {
      return SoapRecord.parse(response);
    } catch (IOException ex) {
      throw ExceptionFactory.ioException(ex);
    }
  }

  @Override
  protected void serialize() {
    startElement("soap:Envelope", "xmlns:soap", SoapNamespace.SOAP.getUri());
    startElement("soap:Header");
    new SessionHeader(session, this, SoapNamespace.PARTNER);
    new CallOptionsHeader(this, SoapNamespace.PARTNER);
    pop();
    startElement("soap:Body");
    // The operation takes no arguments, so its element is closed straight away.
    startElement("getServerTimestamp", "xmlns", SoapNamespace.PARTNER.getUri());
    pop();
    pop();
    pop();
  }
}
