/*
 * Collects parsed CSV tables into one list, fed either from XML through a StAX reader or from raw
 * CSV bytes; each path creates a CsvTable, lets it parse itself and appends it, so tables keep
 * arrival order and accumulate across calls.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.util.ArrayList;

public class CsvTables extends SoapElement {

    /**
     * Shared by both parse paths and returned live by getTables, so callers see tables added
     * later.
     */
    private ArrayList<CsvTable> tables = new ArrayList<>();

    @Override
    final void parseElement(XMLStreamReader stream, RequestContext context) throws XMLStreamException, SchemaException {

        // a FileData element holds a single table without the CSVTables wrapper
        if (stream.getLocalName().equals("FileData")) {
            CsvTable aTable = new CsvTable();
            aTable.parseElement(stream, context);
            tables.add(aTable);
        } else {
            // The CSVTables start tag must be the very next event; require throws
            // XMLStreamException otherwise.
            stream.next();
            stream.require(XMLStreamConstants.START_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "CSVTables");
            // Stops at the first end tag it meets, so each CsvTable parse must leave the reader on
            // its own end tag for this loop to reach CSVTables.
            for (int eventType = stream.next(); eventType != XMLStreamConstants.END_ELEMENT; eventType = stream.next()) {
                if (eventType == XMLStreamConstants.START_ELEMENT) {
                    stream.require(XMLStreamConstants.START_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "CSVTable");

                    CsvTable nextTable = new CsvTable();
                    nextTable.parseElement(stream, context);
                    tables.add(nextTable);
                }
            }
            stream.require(XMLStreamConstants.END_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "CSVTables");
        }
    }

    final void parseBytes(final byte[] bytes) throws XMLStreamException, SchemaException {
        CsvTable table = new CsvTable();
        table.parseCsv(bytes);
        this.tables.add(table);
    }

    public ArrayList<CsvTable> getTables() {
        return this.tables;
    }
}
