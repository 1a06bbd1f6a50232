/*
 * Reads a list of MetaDataClass elements, parsing each with MetaDataClass and appending it in
 * document order; any other child start tag makes require throw.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.util.ArrayList;

public class MetaDataClassList extends SoapElement {
	ArrayList<MetaDataClass> metaDataClasses = new ArrayList<>();

	@Override
	final void parseElement(XMLStreamReader stream, RequestContext context) throws XMLStreamException {
		// Ends at the first end tag at this level, without checking its name.
		for (int eventType = stream.next(); eventType != XMLStreamConstants.END_ELEMENT; eventType = stream.next()) {
			if (eventType == XMLStreamConstants.START_ELEMENT) {
				stream.require(XMLStreamConstants.START_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "MetaDataClass");
				MetaDataClass newMetaDataClass = new MetaDataClass();
				newMetaDataClass.parseElement(stream, context);
				this.metaDataClasses.add(newMetaDataClass);
			}
		}
	}
}
