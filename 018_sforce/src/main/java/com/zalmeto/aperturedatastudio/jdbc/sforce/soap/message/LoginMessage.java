/*
 * Sends a SOAP login call with a username and password and returns the parsed reply as a
 * SoapRecord. login stores the credentials in fields and then calls request, and serialize builds
 * the body from those fields, so they must be set first.
 */
package com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message;

import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfWebServiceSession;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.ApiContext;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.core.OperationType;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.ApiType;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SfReaderBase;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SoapNamespace;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SoapRecord;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header.CallOptionsHeader;

import java.io.IOException;

public class LoginMessage extends SfReaderBase {

  private String username;
  private String password;

  public LoginMessage(ApiContext context, SfWebServiceSession session) {
    super(context, session);
  }

  public SoapRecord login(String username, String password) throws IOException {
    this.username = username;
    this.password = password;
    // The LOGIN api type is used here, and serialize writes only a call-options header with no
    // session header.
    return SoapRecord.parse(request(ApiType.LOGIN, OperationType.LOGIN, "Login"));
  }

  @Override
  protected void serialize() {
    startElement("soap:Envelope", "xmlns:soap", SoapNamespace.SOAP.getUri());
    startElement("soap:Header");
    new CallOptionsHeader(this, SoapNamespace.PARTNER);
    pop();
    startElement("soap:Body");
    startElement("login", "xmlns", SoapNamespace.PARTNER.getUri());
    writeElement("username", username);
    writeElement("password", password);
    pop();
    pop();
    pop();
  }
}
