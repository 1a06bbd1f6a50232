/*
 * Wraps a StAX XMLStreamWriter to write UTF-8 XML indented with tabs by element depth. start must
 * run first, because it creates the writer every other method uses; finish writes the document
 * end, then flushes and closes it. writeStartElement puts a newline and depth tabs before the tag
 * and then raises depth, while each end method lowers depth, and only writeEndElement indents the
 * closing tag, so text-only elements can close on their own line. Start and end calls must pair,
 * or the indentation drifts.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;

/**
 * A stream writer for XML data
 */
public abstract class XmlWriterBase
{
    static String footprint = "$Revision$";

	/**
	 * Entry n is a newline plus n tabs, so start elements can nest at most eight deep before
	 * indexing past the array throws.
	 */
	private static final String[] indents =
	{
		"\n",
		"\n\t",
		"\n\t\t",
		"\n\t\t\t",
		"\n\t\t\t\t",
		"\n\t\t\t\t\t",
		"\n\t\t\t\t\t\t",
		"\n\t\t\t\t\t\t\t"
	};
	
	protected XMLStreamWriter writer;
	private int depth;

	
	public void start( OutputStream output ) throws XMLStreamException
	{
		writer = AbstractPhoenixAdapter.newXMLOutputFactoryInstance().createXMLStreamWriter(output, "UTF-8");
		writer.writeStartDocument();
	}

	public void setDefaultNamespace( String namespaceUri ) throws XMLStreamException
	{
		writer.setDefaultNamespace(namespaceUri);
	}
	
	public void writeNamespace( String prefix, String namespaceUri ) throws XMLStreamException
	{
		writer.writeNamespace(prefix, namespaceUri);
	}
	
	public void writeStartElement( String element ) throws XMLStreamException
	{
		writer.writeCharacters(indents[depth]);
		writer.writeStartElement(element);
		depth += 1;
	}
	
	public void writeEndElementInline() throws XMLStreamException
	{
		depth -= 1;
		writer.writeEndElement();
	}

	/**
	 * Lowers depth before indenting so the closing tag lines up with its opening tag.
	 */
	public void writeEndElement() throws XMLStreamException
	{
		depth -= 1;
		writer.writeCharacters(indents[depth]);
		writer.writeEndElement();
	}

	public void writeEndElementNoIndent() throws XMLStreamException
	{
		depth -= 1;
		writer.writeEndElement();
	}
	
	/**
	 * Leaves depth unchanged, since an empty element has no content or end tag.
	 */
	public void writeEmptyElement( String element ) throws XMLStreamException
	{
		writer.writeCharacters(indents[depth]);
		writer.writeEmptyElement(element);
	}
	
	public void writeAttribute( String name, String value ) throws XMLStreamException
	{
		writer.writeAttribute(name, value);
	}

	public void writeAttribute( String prefix, String namespace, String name, String value ) throws XMLStreamException
	{
		writer.writeAttribute(prefix, namespace, name, value);
	}

	/**
	 * Writes the literal text true or false.
	 */
	public void writeBooleanAttributeNs( String prefix, String namespace, String name, boolean value ) throws XMLStreamException
	{
		String attrVal = value ? "true" : "false";
		writer.writeAttribute(prefix, namespace, name, attrVal);
	}
	
	public void writeIntAttributeNs( String prefix, String namespace, String name, int value ) throws XMLStreamException
	{
		writer.writeAttribute(prefix, namespace, name, Integer.toString(value));
	}

	public void writeIntAttribute( String name, int value ) throws XMLStreamException
	{
		writer.writeAttribute(name, Integer.toString(value));
	}

	public void writeBooleanAttribute( String name, boolean value ) throws XMLStreamException
	{
		String attrVal = value ? "true" : "false";
		writer.writeAttribute(name, attrVal);
	}

	public void writeCharacters( String data ) throws XMLStreamException
	{
		writer.writeCharacters(data);
	}

	public void finish() throws XMLStreamException
	{
		writer.writeEndDocument();
		writer.flush();
		writer.close();
	}
}
