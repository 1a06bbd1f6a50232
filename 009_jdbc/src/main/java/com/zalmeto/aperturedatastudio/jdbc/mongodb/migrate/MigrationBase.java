package com.zalmeto.aperturedatastudio.jdbc.mongodb.migrate;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;

import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A streaming rewrite of one schema-map document from an older format: a subclass reads the
 * events of the reader and writes the new form, laid out with tabs and line breaks.
 */
abstract class MigrationBase {

    protected final XMLStreamReader reader;
    protected final XMLStreamWriter writer;
    protected final LogBuilder logBuilder;

    protected MigrationBase(XMLStreamReader reader, XMLStreamWriter writer, LogBuilder logBuilder) {
        this.reader = reader;
        this.writer = writer;
        this.logBuilder = logBuilder;
    }

    /** The name of the format migrated, for messages. */
    protected abstract String getFormatName();

    /** Reads from the reader's position to the end of the document element and writes it. */
    protected abstract void writeBody() throws XMLStreamException;

    /** The value of the named attribute of the current start element, or null. */
    protected String getAttribute(String name) {
        return reader.getAttributeValue(null, name);
    }

    /** Tabs to the depth. */
    protected void indent(int depth) throws XMLStreamException {
        for (int i = 0; i < depth; i++) {
            writer.writeCharacters("\t");
        }
    }

    protected void newLine() throws XMLStreamException {
        writer.writeCharacters("\n");
    }

    /** Logs the start element read where the named one is expected. */
    protected void logElement(String expected) {
        if (logBuilder.isFinerLoggable()) {
            logBuilder.startLogMessage().addLogPair("format", getFormatName()).addLogPair("expected", expected)
                    .addLogPair("element", reader.getLocalName()).log(Level.FINER, getClass().getSimpleName() + ".logElement");
        }
    }

    /** The error for an event that the format does not allow at that point. */
    protected XMLStreamException unexpectedEvent(int event) {
        return new XMLStreamException("Unexpected XML event " + event + " in the " + getFormatName()
                + " schema map", reader.getLocation());
    }
}
