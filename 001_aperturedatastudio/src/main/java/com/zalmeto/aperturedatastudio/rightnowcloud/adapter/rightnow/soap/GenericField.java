/*
 * Holds one named, typed field and converts it both ways: parseElement reads the name and dataType
 * attributes and then the nested DataValue, while write emits a GenericFields element with those
 * attributes and the value, or an xsi:nil DataValue when none is set.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

public class GenericField extends SoapElement {
	protected DataValue dataValue;
	protected DataType dataType;
	protected String name;

	public DataValue getDataValue() {
		return this.dataValue;
	}

	public void setDataValue(DataValue dataValue) {
		this.dataValue = dataValue;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	final void parseElement(XMLStreamReader stream, RequestContext context) throws XMLStreamException {

		// Attributes are read while the reader is still on the start tag, before next() moves past
		// it.
		this.name = stream.getAttributeValue(null, "name");
		this.dataType = DataType.fromTypeName(stream.getAttributeValue(null, "dataType"));
		stream.next();

		stream.require(XMLStreamConstants.START_ELEMENT, "urn:generic.ws.rightnow.com/v1_4", "DataValue");
		// DataValue is built with the type parsed above, so the type must be read first.
		this.dataValue = new DataValue(dataType);
		this.dataValue.parseElement(stream, context);

		// The event after the value must be the GenericFields end tag; anything else makes require
		// throw.
		stream.next();
		stream.require(XMLStreamConstants.END_ELEMENT, "urn:generic.ws.rightnow.com/v1_4", "GenericFields");
	}

	public void write(XMLStreamWriter writer, RequestContext context) throws XMLStreamException, SchemaException {

		writer.writeStartElement("ns2", "GenericFields", "urn:generic.ws.rightnow.com/v1_4");
		// dataType must be set before writing, since a null dataType throws NullPointerException
		// on this call.
		writer.writeAttribute("dataType", this.dataType.getTypeName());
		writer.writeAttribute("name", this.name);

		if (this.dataValue != null)
			this.dataValue.writeElement(writer, context);
		else {
			writer.writeStartElement("ns2", "DataValue", "urn:generic.ws.rightnow.com/v1_4");
			writer.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
			writer.writeEndElement();
		}

		writer.writeEndElement();
	}
}
