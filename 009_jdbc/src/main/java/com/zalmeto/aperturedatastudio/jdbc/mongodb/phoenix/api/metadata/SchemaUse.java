/*
 * Reads a schema reference from XML by taking the name attribute and skipping events up to the
 * first end tag met, so it expects an element without child elements.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SchemaUse extends AbstractColumn {
	static String footprint = "$Revision$";

	void readFrom(XMLStreamReader r) throws XMLStreamException {
		name = r.getAttributeValue(null, "name");

		// consume events up to the next end tag
		for (int event = r
				.next(); event != XMLStreamConstants.END_ELEMENT; event = r
				.next()) {
		}
	}
}
