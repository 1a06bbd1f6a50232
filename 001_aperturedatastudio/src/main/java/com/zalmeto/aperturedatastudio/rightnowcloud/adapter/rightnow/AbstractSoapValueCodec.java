package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata.RightNowFieldMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.DataType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.RequestContext;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.SoapElement;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.OutputBuffer;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SOAP value codecs can support reading and writing CSV values as well
 */
public abstract class AbstractSoapValueCodec {

	/**
	 * No escape character exists. Each quote only toggles the quoted state, so a doubled quote
	 * toggles it twice.
	 */
	final static char FIELD_SEPARATOR = ',';
	final static char QUOTE = '"';

	static String revision = "$Revision$";

	/**
	 * Writes packed string value, or <NULL> in text encoding
	 * 
	 * @param output
	 *            The output buffer
	 * @param value
	 *            The column value
	 */
	final void writeNullableValue(OutputBuffer output, Object value) {
		// A value whose text is itself "<NULL>" is written exactly like a null value.
		if (value == null) {
			// Write marker to catch NULL string values
			output.writeString("<NULL>");
		}
		else {
			output.writeString(value.toString());
		}
	}

	/**
	 * Appends a value as CSV
	 * 
	 * @param output
	 *            The output buffer
	 * @param value
	 *            The column value
	 * @throws SchemaException
	 */
	public void appendValue(StringBuilder output, Object value) throws SchemaException {
		// The value must be non-null, since toString is called on it. Subclasses override this to
		// change CSV output.
		output.append(value.toString());
	}

	/**
	 * Normal implementation of value writing
	 * 
	 * @param output
	 *            The output buffer
	 * @param value
	 *            The column value
	 * @throws SchemaException
	 */
	final void appendValueDefault(StringBuilder output, Object value) throws SchemaException {
		// Goes through the overridable appendValue, so a subclass override also applies here.
		appendValue(output, value);
	}

	/**
	 * Implementation of value writing that uses field metadata
	 * 
	 * @param session
	 *            The session
	 * @param field
	 *            The field
	 * @param output
	 *            The output buffer
	 * @param value
	 *            The column value
	 * @throws SchemaException
	 */
	final void appendValueWithMetadata(RightNowSession session, RightNowFieldMetadata field, StringBuilder output,
			Object value) throws SchemaException {
		// Goes through the overridable appendValue, so a subclass override also applies here.
		appendValue(output, value);
	}

	/**
	 * Implementation of raw value writing
	 * 
	 * @param session
	 *            The session
	 * @param output
	 *            The output buffer
	 * @param value
	 *            The column value
	 * @throws SchemaException
	 */
	final void appendRawValue(RightNowSession session, StringBuilder output, Object value) throws SchemaException {
		// Skips any appendValue override. Raw output is always plain toString of a non-null value.
		output.append(value.toString());
	}

	/**
	 * Creates DOM element for the value
	 * 
	 * @param session
	 *            The session
	 * @param field
	 *            The field
	 * @param value
	 *            The updated value
	 * @param document
	 *            The document to use for creating elements
	 * @return The new element
	 * @throws SchemaException
	 */
	final Element createElementForValue(RightNowSession session, RightNowFieldMetadata field, Object value,
			Document document) throws SchemaException {
		// The value must be non-null. Its text becomes the single child text node.
		return createTextElement(field, value.toString(), document);
	}

	/**
	 * Wraps provided value in text node within an element
	 * 
	 * @param field
	 *            The field
	 * @param value
	 *            The updated value
	 * @param document
	 *            The document to use for creating elements
	 * @return The new element
	 * @throws SchemaException
	 */
	final Element createTextElement(RightNowFieldMetadata field, String value, Document document)
			throws SchemaException {
		Element element = document.createElement(field.getElementName());
		element.appendChild(document.createTextNode(value));
		return element;
	}

	/**
	 * Reads a value
	 * 
	 * @param reader
	 *            The reader
	 * @param buffer
	 *            The buffer for accumulating text values
	 * @param field
	 *            The field to extract a value for
	 * @return The value as a Java object
	 * @throws XMLStreamException
	 */
	abstract Object readValue(XMLStreamReader reader, char[] buffer, RightNowFieldMetadata field)
			throws XMLStreamException;

	/**
	 * Parse values from the raw character stream
	 * 
	 * @param session
	 *            The session
	 * @param field
	 *            The metadata that defines the result columns
	 * @param input
	 *            The raw character stream
	 * @param index
	 *            The starting point of the stream
	 * @param count
	 *            The total length of the buffer
	 * @param output
	 *            The list of records
	 * @param offset
	 *            The output index
	 * 
	 * @return The number of values parsed
	 * 
	 * @throws SchemaException
	 */
	public abstract int parseRecords(RightNowSession session, RightNowFieldMetadata field, char[] input, int index,
			int count, List<Object> output, int offset) throws SchemaException;

	/**
	 * Finds the next separator
	 * 
	 * @param buffer
	 *            The accumulation buffer
	 * @param index
	 *            The starting point within the buffer
	 * @param count
	 *            The total length of the buffer
	 * 
	 * @return The length of the value
	 */
	public int indexOfSeparator(char[] buffer, int index, int count) {
		// Returns a length, not a position, and ignores quotes. For example, "ab,c" from index 0
		// gives 2. With no comma it returns count - index.
		for (int i = index; i < count; i++) {
			if (buffer[i] == FIELD_SEPARATOR) {
				return i - index;
			}
		}
		return count - index;
	}

	/**
	 * Divides stream of characters into string values that would be written at encoding time
	 * 
	 * @param buffer
	 *            The accumulation buffer
	 * @param index
	 *            The starting point within the buffer
	 * @param count
	 *            The total length of the buffer
	 * @param result
	 *            The array of field strings
	 */
	public static void splitFields(char[] buffer, int index, int count, String[] result) {
		boolean inQuote = false;
		boolean wasQuoted = false;
		int field = 0;

		// Splits on commas outside quotes, so a,"b,c",d gives a, b,c and d. The result array must
		// have room for every field.
		for (int i = index; i < count; i++) {
			switch (buffer[i]) {
			case QUOTE:
				inQuote = !inQuote;
				if (!wasQuoted) {
					wasQuoted = true;
				}
				break;
			case FIELD_SEPARATOR:
				if (!inQuote) {
					result[field++] = extractField(buffer, index, i - index, wasQuoted);
					wasQuoted = false;
					// Moves index to the character just after the comma.
					index += i - index + 1;
				}
				break;
			}
		}

		// Stores the text after the last comma. Nothing is stored when the buffer ends with a
		// comma, so that slot stays as it was.
		if (index < count) {
			result[field++] = extractField(buffer, index, count - index, wasQuoted);
		}
	}

	/**
	 * Returns string version of whatever fragment of stream was passed
	 * 
	 * @param buffer
	 *            The accumulation buffer
	 * @param index
	 *            The starting point within the buffer
	 * @param count
	 *            The total length of the buffer
	 * @param wasQuoted
	 *            <code>true</code> if string contained quoted elements
	 * 
	 * @return The field
	 */
	public static String extractField(char[] buffer, int index, int count, boolean wasQuoted) {
		String result = null;

		if (wasQuoted) {
			// A quoted field loses exactly one character at each end, whatever those characters
			// are. Inner quotes are kept.
			index++;
			count -= 2;
		}

		// An empty field yields null, not "". So "a,,b" gives null in the middle, and a field of
		// just "" also gives null.
		if (count > 0) {
			result = new String(buffer, index, count);
		}

		return result;
	}

	public Object readSoapValue(XMLStreamReader reader, RequestContext context) throws XMLStreamException {
		return SoapElement.readString(reader, context);
	}

	public abstract void writeSoapValue(Object value, XMLStreamWriter writer, RequestContext requestContext,
			DataType dataType) throws XMLStreamException, SchemaException;
}
