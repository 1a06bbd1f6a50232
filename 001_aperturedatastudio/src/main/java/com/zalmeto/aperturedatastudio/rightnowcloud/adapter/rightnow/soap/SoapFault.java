/*
 * Reads a SOAP fault into a code and a message, taking them from faultcode and faultstring, from
 * exceptionCode and exceptionMessage at the top level, or from those inside an ErrorFault under
 * detail, where a bare fault element supplies just the message. parseElement, parseDetail and
 * parseErrorFault each walk one nesting level and hand deeper elements down; whichever match comes
 * last in the document wins, and unrecognised children are skipped at every level.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SoapFault extends SoapElement {
	String faultCode;
	String faultString;

	@Override
	final void parseElement(XMLStreamReader stream, RequestContext context) throws XMLStreamException {
		// Ends at the first end tag at this level, the fault's own, without checking its name.
		for (int eventType = stream.next(); eventType != XMLStreamConstants.END_ELEMENT; eventType = stream.next()) {
			if (eventType == XMLStreamConstants.START_ELEMENT) {
				String elementName = stream.getLocalName();
				if (elementName.equals("faultcode"))
					this.faultCode = readString(stream, context);
				else if (elementName.equals("faultstring"))
					this.faultString = readString(stream, context);
				else if (elementName.equals("detail"))
					parseDetail(stream, context);
				else if (elementName.equals("exceptionCode"))
					this.faultCode = readString(stream, context);
				else if (elementName.equals("exceptionMessage"))
					this.faultString = readString(stream, context);
				else
					skipElement(stream);
			}
		}
	}

	private final void parseDetail(XMLStreamReader stream, RequestContext context) throws XMLStreamException {
		for (int eventType = stream.next(); eventType != XMLStreamConstants.END_ELEMENT; eventType = stream.next()) {
			if (eventType == XMLStreamConstants.START_ELEMENT) {
				String elementName = stream.getLocalName();
				// Any local name with the ErrorFault suffix is handled the same, whatever comes
				// before it.
				if (elementName.endsWith("ErrorFault"))
					parseErrorFault(stream, context);
				else if (elementName.equals("fault"))
					this.faultString = readString(stream, context);
				else
					skipElement(stream);
			}
		}
	}

	private final void parseErrorFault(XMLStreamReader stream, RequestContext context) throws XMLStreamException {
		for (int eventType = stream.next(); eventType != XMLStreamConstants.END_ELEMENT; eventType = stream.next()) {
			if (eventType == XMLStreamConstants.START_ELEMENT) {
				String elementName = stream.getLocalName();
				if (elementName.equals("exceptionCode"))
					this.faultCode = readString(stream, context);
				else if (elementName.equals("exceptionMessage"))
					this.faultString = readString(stream, context);
				else
					skipElement(stream);
			}
		}
	}

	public String getFaultCode() {
		return this.faultCode;
	}

	public String getFaultString() {
		return this.faultString;
	}
}
