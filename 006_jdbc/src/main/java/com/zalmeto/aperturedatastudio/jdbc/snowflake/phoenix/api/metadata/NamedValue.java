package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * 
 *	A named value read from an XML element: the name attribute and the
 *	element text.
 *
 */
public class NamedValue extends BaseMetadata {
	@SuppressWarnings("unused")
	static String footprint = "$Revision$";
	
	private String value;

	
	/**
	 * The reader must be on the element's START_ELEMENT. getElementText leaves it on the
	 * END_ELEMENT and throws if the element contains child elements.
	 */
	void readNamedValue(XMLStreamReader reader) throws XMLStreamException {
		name = reader.getAttributeValue(null, "name");
		value = reader.getElementText();
	}
	

	public String getValue() {
		return value;
	}



}
