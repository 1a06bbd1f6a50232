/*
 * Maps boolean field values between the adapter's text form, where '1' means true, and RightNow
 * SOAP BooleanValue elements, through one shared INSTANCE. parseRecords reads one comma-separated
 * field from a buffer. writeSoapValue emits 1, 0 or a nil marker, and appendValue writes the same
 * digit into a filter string.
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

public class BooleanType extends AbstractSoapValueCodec
{
	// Revision keyword
	static String revision = "$Revision$";

	public static final AbstractSoapValueCodec INSTANCE = new BooleanType();

	private BooleanType()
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
		Boolean value = null;
		// len counts the field's characters up to the separator; an empty field leaves null in the
		// row.
		int len = indexOfSeparator(buffer, p, end);
		if (len > 0)
		{
			// Only the first character is examined: '1' gives true, and any other character gives
			// false.
			value = NumberFactory.toBoolean(buffer[p] == '1');
		}
		records.set(row, value);
		p += len;
		// The consumed count includes a following comma, so a field 1 followed by a comma returns
		// 2.
		if (p < end && buffer[p] == ',')
		{
			return len + 1;
		}
		return len;
	}

	@Override
	public void writeSoapValue(Object value, XMLStreamWriter output, RequestContext context, DataType type)
			throws XMLStreamException, SchemaException
	{
		if (value != null)
		{
			Boolean b = (Boolean) value;
			output.writeStartElement("ns2", "BooleanValue", "urn:generic.ws.rightnow.com/v1_4");
			output.writeCharacters(b.booleanValue() ? "1" : "0");
			output.writeEndElement();
		}
		else
		{
			// Null is written as xsi:nil on the enclosing element, which must still be open.
			output.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
		}
	}

	@Override
	public void appendValue(StringBuilder filter, Object value) throws SchemaException
	{
		// The value must be a non-null Boolean; it is appended bare, without quotes.
		Boolean b = (Boolean) value;
		filter.append(b.booleanValue() ? '1' : '0');
	}
}
