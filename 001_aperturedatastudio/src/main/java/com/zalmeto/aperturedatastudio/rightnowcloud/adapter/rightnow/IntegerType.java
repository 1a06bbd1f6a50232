/*
 * Parses and writes integer field values for the RightNow SOAP adapter through one shared
 * INSTANCE. parseRecords reads one comma-separated field with the package-visible helpers
 * parseSigned and parseDigits. These accept an optional leading sign and throw on any other
 * non-digit character. writeSoapValue emits an IntegerValue element or a nil marker.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata.RightNowFieldMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.DataType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.RequestContext;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.store.NumberFactory;

import java.util.List;

public class IntegerType extends AbstractSoapValueCodec
{
	// Revision keyword
	static String revision = "$Revision$";

	public static final AbstractSoapValueCodec INSTANCE = new IntegerType();

	private IntegerType()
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
		Integer value = null;
		int len = indexOfSeparator(buffer, p, end);
		if (len > 0)
		{
			// A malformed field throws NumberFormatException out of this method instead of storing
			// null.
			value = NumberFactory.toInteger(parseSigned(buffer, p, len));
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
	 * A leading '-' or '+' is stripped before the digits are read; a lone sign leaves zero digits
	 * and yields 0.
	 */
	static int parseSigned(char[] buffer, int offset, int len)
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

	/**
	 * Accumulates decimal digits from left to right: for "42", 0*10+4 = 4, then 4*10+2 = 42.
	 * Nothing checks for overflow, so values beyond the int range wrap around.
	 */
	static int parseDigits(char[] buffer, int offset, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
		{
			char ch = buffer[offset + i];
			if (ch < '0' || ch > '9')
			{
				throw new NumberFormatException();
			}
			value *= 10;
			// ch & 0x0F maps '0'..'9' (0x30..0x39) to 0..9.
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
			output.writeStartElement("ns2", "IntegerValue", "urn:generic.ws.rightnow.com/v1_4");
			// The value must be an Integer; its decimal text becomes the element content.
			output.writeCharacters(((Integer) value).toString());
			output.writeEndElement();
		}
		else
		{
			output.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
		}
	}
}
