package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Within a user, a schema that the user may use
 */
public class SchemaUse extends BaseMetadata
{
    static String footprint = "$Revision$";

	/**
	 * The element must have no child elements: the first END_ELEMENT reached is taken as its own
	 * end.
	 */
	void readFrom(XMLStreamReader input) throws XMLStreamException
	{
		this.name = input.getAttributeValue(null, "name");
		
		// Skip the content up to the end of the element
		int event = input.next();
		while ( event != XMLStreamConstants.END_ELEMENT )
		{
			event = input.next();
		}
	}
}
