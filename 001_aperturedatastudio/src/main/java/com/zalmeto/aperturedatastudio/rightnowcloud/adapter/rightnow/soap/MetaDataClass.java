/*
 * Reads one MetaDataClass element in three phases: an Attributes block of MetaDataAttributeList
 * children, four capability flags in fixed order, then DerivedFrom, MetaDataLink, Name and
 * Relationships children in any order. Attributes and relationships are parsed by their own
 * classes and appended to lists, so repeated Relationships children accumulate while a repeated
 * Name or DerivedFrom replaces the earlier one. Unknown children in the last phase are logged at
 * CONFIG level and skipped.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetaDataClass extends SoapElement {
	/**
	 * Filled in document order by parseElement; the setter swaps the list, and a later parse
	 * appends to whichever list is set.
	 */
	protected ArrayList<MetaDataAttribute> attributes = new ArrayList<>();
	protected boolean canCreate;
	protected boolean canDestroy;
	protected boolean canGet;
	protected boolean canUpdate;
	protected QualifiedType derivedFrom;
	protected String metaDataLink;
	protected QualifiedType name;
	/**
	 * Each Relationships child adds one entry, as does addRelationship.
	 */
	protected ArrayList<MetaDataRelationship> relationships = new ArrayList<>();

	public ArrayList<MetaDataAttribute> getAttributes() {
		return this.attributes;
	}

	public void setAttributes(ArrayList<MetaDataAttribute> attributes) {
		this.attributes = attributes;
	}

	public boolean isCanCreate() {
		return this.canCreate;
	}

	public void setCanCreate(boolean canCreate) {
		this.canCreate = canCreate;
	}

	public boolean isCanDestroy() {
		return this.canDestroy;
	}

	public void setCanDestroy(boolean canDestroy) {
		this.canDestroy = canDestroy;
	}

	public boolean isCanGet() {
		return this.canGet;
	}

	public void setCanGet(boolean canGet) {
		this.canGet = canGet;
	}

	public boolean isCanUpdate() {
		return this.canUpdate;
	}

	public void setCanUpdate(boolean canUpdate) {
		this.canUpdate = canUpdate;
	}

	public QualifiedType getDerivedFrom() {
		return this.derivedFrom;
	}

	public String getMetaDataLink() {
		return this.metaDataLink;
	}

	public void setMetaDataLink(String metaDataLink) {
		this.metaDataLink = metaDataLink;
	}

	public QualifiedType getName() {
		return this.name;
	}

	public void setName(QualifiedType name) {
		this.name = name;
	}

	public ArrayList<MetaDataRelationship> getRelationships() {
		return this.relationships;
	}

	public void setRelationships(ArrayList<MetaDataRelationship> relationships) {
		this.relationships = relationships;
	}

	public void addRelationship(MetaDataRelationship anotherRelationship) {
		this.relationships.add(anotherRelationship);
	}

	@Override
	final void parseElement(XMLStreamReader stream, RequestContext context) throws XMLStreamException {
		try {

			// The Attributes start tag must be the event right after the MetaDataClass start tag.
			stream.next();
			stream.require(XMLStreamConstants.START_ELEMENT, "urn:metadata.ws.rightnow.com/v1_4", "Attributes");
			for (int eventType = stream.next(); eventType != XMLStreamConstants.END_ELEMENT; eventType = stream.next()) {
				if (eventType == XMLStreamConstants.START_ELEMENT) {
					// Only MetaDataAttributeList children are allowed inside Attributes; any other
					// start tag makes require throw.
					stream.require(XMLStreamConstants.START_ELEMENT, "urn:metadata.ws.rightnow.com/v1_4", "MetaDataAttributeList");
					MetaDataAttribute next = new MetaDataAttribute();
					next.parseElement(stream, context);
					this.attributes.add(next);
				}
			}
			stream.require(XMLStreamConstants.END_ELEMENT, "urn:metadata.ws.rightnow.com/v1_4", "Attributes");

			// The four flags must follow Attributes in exactly this order, each read passed its
			// expected namespace and name.
			this.canCreate = readNamedBoolean(stream, context, "urn:metadata.ws.rightnow.com/v1_4", "CanCreate");
			this.canDestroy = readNamedBoolean(stream, context, "urn:metadata.ws.rightnow.com/v1_4", "CanDestroy");
			this.canGet = readNamedBoolean(stream, context, "urn:metadata.ws.rightnow.com/v1_4", "CanGet");
			this.canUpdate = readNamedBoolean(stream, context, "urn:metadata.ws.rightnow.com/v1_4", "CanUpdate");
			// Ends at the first end tag read at this level, which must be the MetaDataClass end
			// checked below.
			for (int eventType = stream.next(); eventType != XMLStreamConstants.END_ELEMENT; eventType = stream.next()) {
				if (eventType == XMLStreamConstants.START_ELEMENT) {
					String element = stream.getLocalName();
					// Matched by local name only and in any order; each branch parser must consume
					// its child up to its end tag.
					if (element == "DerivedFrom") {
						this.derivedFrom = new QualifiedType();
						this.derivedFrom.parseElement(stream, context);
					} else if (element == "MetaDataLink") {
						this.metaDataLink = readString(stream, context);
					} else if (element == "Name") {
						this.name = new QualifiedType();
						this.name.parseElement(stream, context);
					} else if (element == "Relationships") {
						MetaDataRelationship next = new MetaDataRelationship();
						next.parseElement(stream, context);
						this.relationships.add(next);
					} else {
						Logger logger = context.getLogger();
						if (logger.isLoggable(Level.CONFIG))
							context.getLogger().logp(Level.CONFIG, logger.getName(), "ElementMetaDataClass.parse", "Unhandled attribute element: " + element);
						skipElement(stream);
					}

				}
			}
			// The closing tag is checked in the messages namespace, unlike the metadata namespace
			// of the children.
			stream.require(XMLStreamConstants.END_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "MetaDataClass");
		} catch (XMLStreamException e) {
			throw e;
		}
	}

}
