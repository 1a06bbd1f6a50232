package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata.RightNowFieldMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.DataType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.RequestContext;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.math.BigDecimal;
import java.util.List;

/**
 * Codec for decimal values, also used for fixed-point decimal fields.
 */
public class DecimalType extends AbstractSoapValueCodec
{
	// Revision keyword
	static String revision = "$Revision$";

	public static final AbstractSoapValueCodec INSTANCE = new DecimalType();

	private DecimalType()
	{
	}

	@Override
	Object readValue(XMLStreamReader stream, char[] buffer, RightNowFieldMetadata field) throws XMLStreamException
	{
		String text = stream.getElementText().trim();
		return text.length() == 0 ? null : new BigDecimal(text);
	}

	@Override
	public int parseRecords(RightNowSession schema, RightNowFieldMetadata field, char[] buffer, int p, int end, List<Object> records,
			int row)
	{
		BigDecimal value = null;
		int len = indexOfSeparator(buffer, p, end);
		if (len > 0)
		{
			// Malformed text throws NumberFormatException out of this method.
			value = new BigDecimal(buffer, p, len);
		}
		records.set(row, value);
		p += len;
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
			output.writeStartElement("ns2", "DecimalValue", "urn:generic.ws.rightnow.com/v1_4");
			// Plain notation: the service does not read an exponent.
			output.writeCharacters(value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : new BigDecimal(value.toString()).toPlainString());
			output.writeEndElement();
		}
		else
		{
			// Null becomes xsi:nil on the caller's open element.
			output.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
		}
	}
}
