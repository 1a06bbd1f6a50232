/*
 * Sends a metadata-API describeMetadata call and returns the parsed reply positioned on its result
 * element, leaving the caller to read the parts it needs. The instance holds no state, and
 * serialize writes the same body on every call; only the session id in the header varies.
 */
package com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message;

import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfWebServiceSession;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.core.OperationType;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.ApiType;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SfReaderBase;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SoapNamespace;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.XmlResponse;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header.CallOptionsHeader;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header.SessionHeader;

import java.io.IOException;

public class DescribeMetadataMessage extends SfReaderBase {
    public DescribeMetadataMessage(ConnectionContext context, SfWebServiceSession session) {
        super(context, session);
    }

    public XmlResponse describeMetadata() throws IOException {
        // Returns the XmlResponse for result itself instead of calling getList, so the caller
        // reads its children directly.
        return XmlResponse.parse(this.invoke(ApiType.METADATA, OperationType.API, "DescribeMetadata"), "result");
    }

    @Override
    protected void serialize() {
        this.startElement("soap:Envelope", "xmlns:soap", SoapNamespace.SOAP.getUri());
        this.startElement("soap:Header");
        new SessionHeader(this.session, this, SoapNamespace.METADATA);
        new CallOptionsHeader(this, SoapNamespace.METADATA);
        this.pop();
        this.startElement("soap:Body");
        this.startElement("describeMetadata", "xmlns", SoapNamespace.METADATA.getUri());
        // asOfVersion is a fixed literal; it is not taken from the session or the context.
        this.writeElement("asOfVersion", "61.0");
        this.pop();
        this.pop();
        this.pop();
    }
}
