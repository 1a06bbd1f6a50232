/*
 * Asks the service for the metadata last-change time and returns the raw string from the response,
 * without parsing it into a date.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

/**
 * Wrapper class for the SOAP GetMetaDataLastChangeTime call.
 */
public class LastChangeTimeCall {

    public static LastChangeTimeCall instance = new LastChangeTimeCall();

    public String getLastChangeTime(
            SoapTransport client,
            RequestContext context)
            throws SchemaException {

        try {
            // The request carries no body elements, so the writer returned by beginEnvelope is not
            // needed.
            client.beginEnvelope(context, ServiceOperation.GETMETADATALASTCHANGETIME);

            client.invoke(context);

            XMLStreamReader reader = client.getXmlReader();
            reader.require(START_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "GetMetaDataLastChangeTimeResponse");
            reader.next();
            // The response must be exactly the wrapper holding one LastChangeDateTime element.
            // After readString, a single next() must land on the wrapper's end tag, or require
            // throws and the error becomes code 40.
            reader.require(START_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "LastChangeDateTime");

            String lastChangeTime = SoapElement.readString(reader, context);

            reader.next();
            reader.require(END_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "GetMetaDataLastChangeTimeResponse");
            return lastChangeTime;
        } catch (XMLStreamException ex) {
            throw ErrorFactory.create(40, ex);
        }
    }

}
