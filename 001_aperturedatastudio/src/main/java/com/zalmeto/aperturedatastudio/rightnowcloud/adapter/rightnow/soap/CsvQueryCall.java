/*
 * Sends a CSV query through the SOAP transport and returns the result as CsvTables. runCsvQuery
 * writes the query text, page size, delimiter and two transport flags into the envelope and
 * invokes the call. It then reads the tables either from MTOM attachment bytes or from the XML
 * response body.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

public class CsvQueryCall {

    public static CsvQueryCall instance = new CsvQueryCall();

    public CsvTables runCsvQuery(
            SoapTransport client,
            RequestContext context,
            String query,
            int pageSize,
            String delimiter)
            throws SchemaException {

        try {
            XMLStreamWriter writer = client.beginEnvelope(context, ServiceOperation.QUERYCSV);
            writer.writeStartElement("Query");
            writer.writeCharacters(query);
            writer.writeEndElement();

            writer.writeStartElement("PageSize");
            writer.writeCharacters(String.valueOf(pageSize));
            writer.writeEndElement();

            writer.writeStartElement("Delimiter");
            writer.writeCharacters(delimiter);
            writer.writeEndElement();

            // DisableMTOM is the inverse of the transport's MTOM setting, so the attachment form
            // is requested exactly when the transport supports it.
            writer.writeStartElement("ReturnRawResult");
            writer.writeCharacters(String.valueOf(client.isReturnRawResults()));
            writer.writeEndElement();

            writer.writeStartElement("DisableMTOM");
            writer.writeCharacters(String.valueOf(!client.isMtomEnabled()));
            writer.writeEndElement();

            CsvTables csvTables = new CsvTables();

            // The return value of invoke picks the path: true reads the attachment bytes, false
            // parses the XML body.
            if (client.invoke(context)) {
                csvTables.parseBytes(client.getMtomData());
            } else {

                XMLStreamReader reader = client.getXmlReader();
                // The reader must start on the QueryCSVResponse start tag. One next() moves it to
                // the first child, which is either FileData or CSVTableSet.
                reader.require(START_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "QueryCSVResponse");
                reader.next();

                if (reader.getLocalName().equals("FileData")) {
                    csvTables.parseElement(reader, context);
                    // For FileData, parseElement must leave the reader on its end tag; for
                    // CSVTableSet, one more step is taken first. A mismatch throws
                    // XMLStreamException, rethrown as error code 40.
                    reader.require(END_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "FileData");
                } else {
                    reader.require(START_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "CSVTableSet");
                    csvTables.parseElement(reader, context);

                    reader.next();
                    reader.require(END_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "CSVTableSet");
                }
            }

            return csvTables;
        } catch (XMLStreamException ex) {
            throw ErrorFactory.create(40, ex);
        }
    }
}
