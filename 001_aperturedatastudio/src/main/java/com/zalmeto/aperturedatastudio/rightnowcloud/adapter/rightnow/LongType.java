/*
 * Parses and writes long field values for the RightNow SOAP adapter through one shared INSTANCE.
 * parseRecords uses this class's own long versions of parseSigned and parseDigits. writeSoapValue
 * chooses between two forms based on the DataType passed in: an IDValue element with the number in
 * an id attribute, or a LongValue element with the number as text.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata.RightNowFieldMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.DataType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.RequestContext;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.util.List;

public class LongType extends AbstractSoapValueCodec
{
	// Revision keyword
	static String revision = "$Revision$";

	public static final AbstractSoapValueCodec INSTANCE = new LongType();

	private LongType()
	{
	}

	@Override
	Object readValue(XMLStreamReader stream, char[] buffer, RightNowFieldMetadata field) throws XMLStreamException
	{
		return null;
	}

	@Override
	public int parseRecords(RightNowSession schema, RightNowFieldMetadata field, char[] buffer, int p, int end, List<Object> records,
			int row)
	{
		Long value = null;
		int len = indexOfSeparator(buffer, p, end);
		if (len > 0)
		{
			// The long result is boxed into a Long; non-digit characters throw
			// NumberFormatException.
			value = parseSigned(buffer, p, len);
		}
		records.set(row, value);
		p += len;
		if (p < end && buffer[p] == ',')
		{
			return len + 1;
		}
		return len;
	}

	/**
	 * Same sign handling as the integer parser, but with 64-bit arithmetic, so "-9000000000"
	 * parses without wrapping.
	 */
	static long parseSigned(char[] buffer, int offset, int len)
	{
		if (buffer[offset] == '-')
		{
			return -parseDigits(buffer, offset + 1, len - 1);
		}
		else if (buffer[offset] == '+')
		{
			return parseDigits(buffer, offset + 1, len - 1);
		}
		else
		{
			return parseDigits(buffer, offset, len);
		}
	}

	static long parseDigits(char[] buffer, int offset, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			char ch = buffer[offset + i];
			if (ch < '0' || ch > '9')
			{
				throw new NumberFormatException();
			}
			// Overflow past the long range wraps silently, because nothing checks it.
			value *= 10;
			value += ch & 0x0F;
		}
		return value;
	}

	@Override
	public void writeSoapValue(Object value, XMLStreamWriter output, RequestContext context, DataType type)
			throws XMLStreamException, SchemaException
	{
		if (value != null)
		{
			// The value must be a Long; any other type fails the cast.
			Long sValue = (Long) value;
			// ID-typed fields are written as an IDValue element
			if (type.ordinal() == 9)
			{
				output.writeStartElement("ns2", "IDValue", "urn:generic.ws.rightnow.com/v1_4");
				// For IDValue, the number goes in the id attribute and the element has no text.
				output.writeAttribute("id", sValue.toString());
			}
			else
			{
				output.writeStartElement("ns2", "LongValue", "urn:generic.ws.rightnow.com/v1_4");
				output.writeCharacters(sValue.toString());
			}
			output.writeEndElement();
		}
		else
		{
			output.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
		}
	}
}
