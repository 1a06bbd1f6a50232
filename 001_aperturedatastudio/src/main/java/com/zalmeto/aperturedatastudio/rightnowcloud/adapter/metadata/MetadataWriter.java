package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ErrorFactory;

import java.io.OutputStream;

/**
 * Writes metadata XML through a StAX writer. The "...Element(name, value)"
 * methods write the value as an attribute of the open element (the attribute
 * format of the native metadata); the "...Qualified..." methods write it as a
 * namespaced attribute.
 */
public class MetadataWriter {
    static String revision = "$Revision$";

    private static final XMLOutputFactory factory = XMLOutputFactory.newFactory();

    protected final ErrorFactory errors;
    private XMLStreamWriter writer;
    private OutputStream stream;

    public MetadataWriter(ErrorFactory errors) {
        this.errors = errors;
    }

    public void startDocument(OutputStream out) throws XMLStreamException {
        stream = out;
        writer = factory.createXMLStreamWriter(out, "UTF-8");
        writer.writeStartDocument("UTF-8", "1.0");
    }

    /** Same as startDocument. */
    public void writeHeader(OutputStream out) throws XMLStreamException {
        startDocument(out);
    }

    public void endDocument() throws XMLStreamException {
        writer.writeEndDocument();
        finish();
    }

    /** Flushes the XML into the stream, leaving the stream open. */
    public void finish() throws XMLStreamException {
        writer.flush();
        writer.close();
    }

    public void startElement(String name) throws XMLStreamException {
        writer.writeStartElement(name);
    }

    public void writeStartElement(String name) throws XMLStreamException {
        writer.writeStartElement(name);
    }

    /** Opens an element that has no content; its attributes follow. */
    public void startEmptyElement(String name) throws XMLStreamException {
        writer.writeEmptyElement(name);
    }

    public void writeEmptyElement(String name) throws XMLStreamException {
        writer.writeEmptyElement(name);
    }

    public void endElement() throws XMLStreamException {
        writer.writeEndElement();
    }

    public void writeEndElement() throws XMLStreamException {
        writer.writeEndElement();
    }

    /** Closes an element opened for text content. */
    public void endTextElement() throws XMLStreamException {
        writer.writeEndElement();
    }

    public void writeText(String text) throws XMLStreamException {
        writer.writeCharacters(text);
    }

    /** Declares the namespace (the default one when prefix is null) on the open element. */
    public void writeNamespace(String prefix, String uri) throws XMLStreamException {
        if(prefix == null || prefix.length() == 0)
            writer.writeDefaultNamespace(uri);
        else {
            writer.setPrefix(prefix, uri);
            writer.writeNamespace(prefix, uri);
        }
    }

    public void declareNamespace(String prefix, String uri) throws XMLStreamException {
        writeNamespace(prefix, uri);
    }

    public void writeAttribute(String name, String value) throws XMLStreamException {
        if(value != null)
            writer.writeAttribute(name, value);
    }

    public void writeAttribute(String name, boolean value) throws XMLStreamException {
        writer.writeAttribute(name, Boolean.toString(value));
    }

    public void writeAttribute(String name, int value) throws XMLStreamException {
        writer.writeAttribute(name, Integer.toString(value));
    }

    public void writeBooleanAttribute(String name, boolean value) throws XMLStreamException {
        writeAttribute(name, value);
    }

    public void writeIntAttribute(String name, int value) throws XMLStreamException {
        writeAttribute(name, value);
    }

    public void writeStringElement(String name, String value) throws XMLStreamException {
        writeAttribute(name, value);
    }

    public void writeBooleanElement(String name, boolean value) throws XMLStreamException {
        writeAttribute(name, value);
    }

    public void writeIntElement(String name, int value) throws XMLStreamException {
        writeAttribute(name, value);
    }

    public void writeLongElement(String name, long value) throws XMLStreamException {
        writer.writeAttribute(name, Long.toString(value));
    }

    public void writeQualifiedString(String prefix, String namespace, String name, String value) throws XMLStreamException {
        if(value != null)
            writer.writeAttribute(prefix, namespace, name, value);
    }

    public void writeQualifiedBoolean(String prefix, String namespace, String name, boolean value) throws XMLStreamException {
        writer.writeAttribute(prefix, namespace, name, Boolean.toString(value));
    }

    public void writeQualifiedInt(String prefix, String namespace, String name, int value) throws XMLStreamException {
        writer.writeAttribute(prefix, namespace, name, Integer.toString(value));
    }

    public void writeQualifiedLong(String prefix, String namespace, String name, long value) throws XMLStreamException {
        writer.writeAttribute(prefix, namespace, name, Long.toString(value));
    }

    protected OutputStream getStream() {
        return stream;
    }
}
