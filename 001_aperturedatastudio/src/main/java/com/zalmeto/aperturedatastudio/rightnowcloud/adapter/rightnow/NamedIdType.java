/*
 * Handles named-ID values, which pair an optional numeric ID with an optional name, for the
 * RightNow SOAP adapter through one shared INSTANCE. When reading a SOAP response, it skips the
 * element and returns a fixed marker string instead of the content. When writing, it builds a
 * NamedIDValue element with nested ID and Name children.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata.RightNowFieldMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.DataType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.NamedId;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.RequestContext;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.SoapElement;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.util.List;

public class NamedIdType extends AbstractSoapValueCodec
{
	// Revision keyword
	static String revision = "$Revision$";

	public static final AbstractSoapValueCodec INSTANCE = new NamedIdType();

	private NamedIdType()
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
		return 0;
	}

	@Override
	public Object readSoapValue(XMLStreamReader stream, RequestContext context) throws XMLStreamException
	{
		// The element's content is not read: skipElement moves the stream past it, and the caller
		// always receives this marker.
		String value = "<NAMED_ID>";
		SoapElement.skipElement(stream);
		return value;
	}

	@Override
	public void writeSoapValue(Object value, XMLStreamWriter output, RequestContext context, DataType type)
			throws XMLStreamException, SchemaException
	{
		if (value != null)
		{
			// The value must be a NamedId. Each of its two parts is written only when non-null, so
			// a NamedId with both parts null gives an empty NamedIDValue element.
			NamedId namedId = (NamedId) value;
			Long id = namedId.getId();
			String name = namedId.getName();
			output.writeStartElement("ns2", "NamedIDValue", "urn:generic.ws.rightnow.com/v1_4");
			if (id != null)
			{
				// The ID child sits in the base namespace under prefix ns3 and carries the number
				// as an id attribute, not as text.
				output.writeStartElement("ns3", "ID", "urn:base.ws.rightnow.com/v1_4");
				output.writeAttribute("id", id.toString());
				output.writeEndElement();
			}
			if (name != null)
			{
				output.writeStartElement("ns3", "Name", "urn:base.ws.rightnow.com/v1_4");
				output.writeCharacters(name);
				output.writeEndElement();
			}
			output.writeEndElement();
		}
		else
		{
			// Null is written as xsi:nil on the element the caller has open.
			output.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
		}
	}
}
