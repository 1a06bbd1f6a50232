package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter;

public abstract class AbstractXmlWriter {
	static String footprint = "$Revision$";

	/**
	 * Supports nesting depth 0 to 7. Deeper nesting indexes past the array.
	 */
	private static final String[] INDENTS = { "\n", "\n\t", "\n\t\t",
			"\n\t\t\t", "\n\t\t\t\t", "\n\t\t\t\t\t", "\n\t\t\t\t\t\t",
			"\n\t\t\t\t\t\t\t" };

	protected XMLStreamWriter writer;

	private int depth;

	/**
	 * Start writing a document to the specified OutputStream.
	 */
	public void start(OutputStream os) throws XMLStreamException {
		XMLOutputFactory factory = AbstractDataAdapter.newXMLOutputFactoryInstance();
		writer = factory.createXMLStreamWriter(os, "UTF-8");
		writer.writeStartDocument();
	}

	public void setDefaultNamespace(String uri) throws XMLStreamException {
		writer.setDefaultNamespace(uri);
	}

	public void writeNamespace(String prefix, String uri)
			throws XMLStreamException {
		writer.writeNamespace(prefix, uri);
	}

	/**
	 * Write an element start tag
	 * 
	 * @param name
	 *            - local name of the element
	 */
	public void writeStartElement(String name) throws XMLStreamException {
		// start a new line indented by the current depth
		writer.writeCharacters(INDENTS[depth]);
		writer.writeStartElement(name);
		// Each start must be matched by exactly one close or end call, or the indentation depth
		// drifts.
		++depth;
	}

	/**
	 * Write an element end tag
	 */
	public void closeElement() throws XMLStreamException {
		// The end tag is written with no preceding newline, so it stays on the line of any text
		// content.
		--depth;
		writer.writeEndElement();
	}

	public void writeEndElement() throws XMLStreamException {
		--depth;
		// Depth is decremented first so the end tag lines up with its start tag. For example, a
		// start at depth 1 writes "\n\t<a>"; the end writes "\n\t</a>".
		writer.writeCharacters(INDENTS[depth]);
		writer.writeEndElement();
	}

	public void closeElementInline() throws XMLStreamException {
		--depth;
		writer.writeEndElement();
	}

	/**
	 * Depth is not changed because an empty element has no end tag.
	 */
	public void writeEmptyElement(String name) throws XMLStreamException {
		writer.writeCharacters(INDENTS[depth]);
		writer.writeEmptyElement(name);
	}

	/**
	 * Write an attribute to the current element
	 * 
	 * @param localName
	 *            the local name of the attribute (not null)
	 * @param value
	 *            the attribute value (not null)
	 */
	public void writeAttribute(String localName, String value)
			throws XMLStreamException {
		writer.writeAttribute(localName, value);
	}

	/**
	 * Write an attribute to the current element
	 * 
	 * @param namespaceURI
	 *            - namespace URI
	 * @param prefix
	 *            - namespace prefix
	 * @param localName
	 *            - local name of the attribute
	 * @param value
	 *            - value of the attribute
	 */
	public void writeAttribute(String namespaceURI, String prefix,
			String localName, String value) throws XMLStreamException {
		writer.writeAttribute(namespaceURI, prefix, localName, value);

	}

	public void writeBooleanAttribute(String namespaceURI, String prefix,
			String localName, boolean value) throws XMLStreamException {
		String tmp = value ? "true" : "false";

		writer.writeAttribute(namespaceURI, prefix, localName, tmp);

	}

	public void writeIntAttribute(String namespaceURI, String prefix,
			String localName, int value) throws XMLStreamException {
		writer.writeAttribute(namespaceURI, prefix, localName, Integer.toString(value));
	}

	public void writeIntAttribute(String localName, int value)
			throws XMLStreamException {
		writer.writeAttribute(localName, Integer.toString(value));
	}

	public void writeBooleanAttribute(String localName, boolean value)
			throws XMLStreamException {
		String tmp = value ? "true" : "false";
		writer.writeAttribute(localName, tmp);
	}

	/**
	 * Write the given string to the output
	 */
	public void writeCharacters(String data) throws XMLStreamException {
		writer.writeCharacters(data);
	}

	/**
	 * Indicate that the document is complete.
	 */
	public void finish() throws XMLStreamException {
		writer.writeEndDocument();
		writer.flush();
		// Closing an XMLStreamWriter does not close the OutputStream passed to start, so the
		// caller still closes it.
		writer.close();
	}
}
