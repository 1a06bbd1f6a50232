/*
 * Builds and sends a metadata-API deleteMetadata call for one metadata type and a list of full
 * names, and returns the result elements of deleteMetadataResponse. deleteMetadata stores both
 * arguments in fields before invoking, and serialize reads them to write the body. The header adds
 * an all-or-none flag set to true alongside the session and call options.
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
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header.AllOrNoneHeader;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header.CallOptionsHeader;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header.SessionHeader;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class DeleteMetadataMessage extends SfReaderBase {
    /**
     * Metadata type shared by every name in the pending call.
     */
    private String type;
    /**
     * Full names for the pending call; each one becomes its own fullNames element.
     */
    private List<String> fullNames;

    public DeleteMetadataMessage(ConnectionContext context, SfWebServiceSession session) {
        super(context, session);
    }

    public List<XmlElement> deleteMetadata(String metadataType, List<String> names) throws IOException {
        this.type = metadataType;
        this.fullNames = names;
        return XmlResponse.parse(this.invoke(ApiType.METADATA, OperationType.API, "DeleteMetadata"), "deleteMetadataResponse").getList("result");
    }

    @Override
    protected void serialize() {
        this.startElement("soap:Envelope", "xmlns:soap", SoapNamespace.SOAP.getUri());
        this.startElement("soap:Header");
        new SessionHeader(this.session, this, SoapNamespace.METADATA);
        new CallOptionsHeader(this, SoapNamespace.METADATA);
        new AllOrNoneHeader(this, true);
        this.pop();
        this.startElement("soap:Body");
        this.startElement("deleteMetadata", "xmlns", SoapNamespace.METADATA.getUri());
        // The type is written once, before the names, so type T with names A and B produces type
        // T, then fullNames A, then fullNames B.
        this.writeElement("type", this.type);
        Iterator nameIterator = this.fullNames.iterator();

        // An empty list writes only the type element, and a null list fails at iterator().
        while(nameIterator.hasNext()) {
            String fullName = (String)nameIterator.next();
            this.writeElement("fullNames", fullName);
        }

        this.pop();
        this.pop();
        this.pop();
    }
}
