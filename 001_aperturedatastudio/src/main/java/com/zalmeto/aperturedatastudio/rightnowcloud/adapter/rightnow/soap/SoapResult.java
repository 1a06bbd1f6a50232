/*
 * Reads a Result element into a list of returned objects, an optional Paging and an optional
 * SoapFault. Each RNObjects child of RNObjectsResult is dispatched on the local part of its
 * xsi:type, building a GenericObject or AnalyticsReport appended to results in document order; any
 * other type stops parsing with error code 40 from ErrorFactory. Other unknown children are
 * skipped.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.util.ArrayList;

public class SoapResult extends SoapElement {

	protected ArrayList<IdentifiedObject> results = new ArrayList<>();
	protected Paging paging;
	protected SoapFault fault;

	public ArrayList<IdentifiedObject> getResults() {
		return this.results;
	}

	public void setResults(ArrayList<IdentifiedObject> results) {
		this.results = results;
	}

	public Paging getPaging() {
		return this.paging;
	}

	public void setPaging(Paging paging) {
		this.paging = paging;
	}

	public SoapFault getFault() {
		return this.fault;
	}

	public void setFault(SoapFault fault) {
		this.fault = fault;
	}

	@Override
	final void parseElement(XMLStreamReader stream, RequestContext context) throws XMLStreamException, SchemaException {

		for (int eventType = stream.next(); eventType != XMLStreamConstants.END_ELEMENT; eventType = stream.next()) {
			if (eventType == XMLStreamConstants.START_ELEMENT) {

				String elementName = stream.getLocalName();
				if (elementName.equals("RNObjectsResult")) {
					// This inner loop ends at the RNObjectsResult end tag; every child there must
					// be an RNObjects element.
					for (int rnobjectsType = stream.next(); rnobjectsType != XMLStreamConstants.END_ELEMENT; rnobjectsType = stream.next()) {
						if (rnobjectsType == XMLStreamConstants.START_ELEMENT) {

							stream.require(XMLStreamConstants.START_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "RNObjects");
							String attributeValue = stream.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "type");
							// Drops any prefix: "ns4:GenericObject" gives "GenericObject", and
							// with no colon indexOf returns -1, so substring(0) keeps the whole
							// value; xsi:type must be present, since a null value throws here.
							String typeName = attributeValue.substring(attributeValue.indexOf(':') + 1);

							if (typeName.equals("GenericObject")) {
								GenericObject genericObject = new GenericObject();
								genericObject.parseElement(stream, context);
								this.results.add(genericObject);

							} else if (typeName.equals("AnalyticsReport")) {
								AnalyticsReport analyticsReport = new AnalyticsReport();
								analyticsReport.parseElement(stream, context);
								this.results.add(analyticsReport);
							} else {
								throw ErrorFactory.create(40, "Unsopported type: " + typeName);
							}
						}
					}
				} else if (elementName.equals("Paging")) {
					// A repeated Paging or Fault replaces the one read before.
					this.paging = new Paging();
					this.paging.parseElement(stream, context);
				} else if (elementName.equals("Fault")) {
					this.fault = new SoapFault();
					this.fault.parseElement(stream, context);
				} else
					skipElement(stream);
			}
		}
		// The outer loop must have stopped on the Result end tag.
		stream.require(XMLStreamConstants.END_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "Result");
	}
}
