/*
 * Builds and sends a metadata-API createMetadata SOAP call for a list of components and returns
 * the result elements of createMetadataResponse. createMetadata stores the components in a field
 * and then invokes the call; serialize reads that field to write the envelope, so the list must be
 * assigned before invoke. The header carries the session, the call options and an all-or-none flag
 * set to true.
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
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.structs.MetadataComponent;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class CreateMetadataMessage extends SfReaderBase {
    /**
     * Components for the pending call; each createMetadata call overwrites it.
     */
    private List<MetadataComponent> metadata;

    public CreateMetadataMessage(ConnectionContext context, SfWebServiceSession session) {
        super(context, session);
    }

    public List<XmlElement> createMetadata(List<MetadataComponent> components) throws IOException {
        this.metadata = components;
        return XmlResponse.parse(this.invoke(ApiType.METADATA, OperationType.API, "CreateMetadata"), "createMetadataResponse").getList("result");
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
        this.startElement("createMetadata", "xmlns", SoapNamespace.METADATA.getUri());
        Iterator componentIterator = this.metadata.iterator();

        while(componentIterator.hasNext()) {
            MetadataComponent component = (MetadataComponent)componentIterator.next();
            // Each component becomes a metadata element whose xsi:type attribute is
            // component.name(), and writeTo fills in its children; an empty list leaves
            // createMetadata with no children.
            this.startElement("metadata", "xmlns:xsi", SoapNamespace.XSI.getUri(), "xsi:type", component.name());
            component.writeTo(this);
            this.pop();
        }

        // Closes createMetadata, then soap:Body, then soap:Envelope, in that order.
        this.pop();
        this.pop();
        this.pop();
    }
}
