package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.util.ArrayList;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Wraps another writer and puts each start, empty and end tag on its own line, one tab per nesting
 * level. All other calls pass straight through.
 */
public class XmlWriterWrapper implements XMLStreamWriter {

    /**
     * Entry n is a newline followed by n tabs, shared by all writers; depth 2 gives "\n\t\t".
     * Depths 0 to 14 are filled up front.
     */
    private static ArrayList<String> indentCache = new ArrayList<>(10);

    static {
        StringBuilder t = new StringBuilder(10).append('\n');
        for (int i = 0; i < 15; i++) {
            indentCache.add(t.toString());
            t.append('\t');
        }
    }

    private static synchronized String indent(int depth) {
        // Deeper levels extend the cache from its last entry, one tab per step.
        if (depth >= indentCache.size()) {
            StringBuilder t = new StringBuilder(indentCache.get(indentCache.size() - 1));
            while (indentCache.size() <= depth) {
                t.append('\t');
                indentCache.add(t.toString());
            }
        }
        assert indentCache.get(depth).length() - 1 == depth;
        return indentCache.get(depth);
    }

    private final XMLStreamWriter wr;

    private int depth;
    /**
     * Set by character writes and cleared by the next end tag, so an element with text keeps its
     * closing tag on the same line.
     */
    private boolean wroteText;

    public XmlWriterWrapper(XMLStreamWriter out) {
        wr = out;
    }

    @Override
    public void close() throws XMLStreamException {
        wr.close();
    }

    @Override
    public void flush() throws XMLStreamException {
        wr.flush();
    }

    @Override
    public NamespaceContext getNamespaceContext() {
        return wr.getNamespaceContext();
    }

    @Override
    public String getPrefix(String uri) throws XMLStreamException {
        return wr.getPrefix(uri);
    }

    @Override
    public Object getProperty(String name) throws IllegalArgumentException {
        return wr.getProperty(name);
    }

    @Override
    public void setDefaultNamespace(String uri) throws XMLStreamException {
        wr.setDefaultNamespace(uri);
    }

    @Override
    public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
        wr.setNamespaceContext(context);
    }

    @Override
    public void setPrefix(String prefix, String uri) throws XMLStreamException {
        wr.setPrefix(prefix, uri);
    }

    @Override
    public void writeAttribute(String localName, String value) throws XMLStreamException {
        wr.writeAttribute(localName, value);
    }

    @Override
    public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
        wr.writeAttribute(namespaceURI, localName, value);
    }

    @Override
    public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException {
        wr.writeAttribute(prefix, namespaceURI, localName, value);
    }

    @Override
    public void writeCData(String data) throws XMLStreamException {
        // CDATA, comments and entity references leave wroteText unset, so a following end tag is
        // still indented.
        wr.writeCData(data);
    }

    @Override
    public void writeCharacters(String text) throws XMLStreamException {
        wroteText = true;
        wr.writeCharacters(text);
    }

    @Override
    public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
        wroteText = true;
        wr.writeCharacters(text, start, len);
    }

    @Override
    public void writeComment(String data) throws XMLStreamException {
        wr.writeComment(data);
    }

    @Override
    public void writeDTD(String dtd) throws XMLStreamException {
        wr.writeDTD(dtd);
    }

    @Override
    public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
        wr.writeDefaultNamespace(namespaceURI);
    }

    @Override
    public void writeEmptyElement(String localName) throws XMLStreamException {
        // Empty elements are indented at the current level and leave depth unchanged.
        wr.writeCharacters(indent(depth));
        wr.writeEmptyElement(localName);
    }

    @Override
    public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
        wr.writeCharacters(indent(depth));
        wr.writeEmptyElement(namespaceURI, localName);
    }

    @Override
    public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        wr.writeCharacters(indent(depth));
        wr.writeEmptyElement(prefix, localName, namespaceURI);
    }

    @Override
    public void writeEndDocument() throws XMLStreamException {
        wr.writeEndDocument();
    }

    @Override
    public void writeEndElement() throws XMLStreamException {
        // Decremented first so the closing tag lines up with its start tag.
        depth--;
        // No newline after text, since one would alter the content. The flag is then reset so
        // outer end tags indent again.
        if (!wroteText)
            wr.writeCharacters(indent(depth));
        else
            this.wroteText = false;
        wr.writeEndElement();
    }

    @Override
    public void writeEntityRef(String name) throws XMLStreamException {
        wr.writeEntityRef(name);
    }

    @Override
    public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
        wr.writeNamespace(prefix, namespaceURI);
    }

    @Override
    public void writeProcessingInstruction(String target) throws XMLStreamException {
        wr.writeProcessingInstruction(target);
    }

    @Override
    public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
        wr.writeProcessingInstruction(target, data);
    }

    @Override
    public void writeStartDocument() throws XMLStreamException {
        wr.writeStartDocument();
    }

    @Override
    public void writeStartDocument(String version) throws XMLStreamException {
        wr.writeStartDocument(version);
    }

    @Override
    public void writeStartDocument(String encoding, String version) throws XMLStreamException {
        wr.writeStartDocument(encoding, version);
    }

    @Override
    public void writeStartElement(String localName) throws XMLStreamException {
        // The tag goes at the current level; its children go one tab deeper.
        wr.writeCharacters(indent(depth));
        wr.writeStartElement(localName);
        depth++;
    }

    @Override
    public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
        wr.writeCharacters(indent(depth));
        wr.writeStartElement(namespaceURI, localName);
        depth++;
    }

    @Override
    public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        wr.writeCharacters(indent(depth));
        wr.writeStartElement(prefix, localName, namespaceURI);
        depth++;
    }


}
